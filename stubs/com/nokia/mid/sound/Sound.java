/*
 * Stand-in for the Nokia sound API's Sound, which the device supplies. It keeps the data and
 * plays nothing; getState follows play and stop (0 playing, 1 stopped), as the game's callers
 * read it.
 */
package com.nokia.mid.sound;

public class Sound
{
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private final byte[] data;
    private final int type;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type)
    {
        this.data = data;
        this.type = type;
    }

    public void play(int loop)
    {
        state = SOUND_PLAYING;
    }

    public void stop()
    {
        state = SOUND_STOPPED;
    }

    public int getState()
    {
        return state;
    }
}
