/*
 * Checks the options and records screens of a MIDlet started once for the class, so each test
 * first goes back to the main menu. Menu entries are picked by index, and confirmations come from
 * the left soft key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Options (sound, aim speed, reset game), records and their reset. */
public class OptionsTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Midlet.start();
        Midlet.toMainMenu();
    }

    /**
     * With the Sound stub, 0 here means playing and 1 stopped.
     */
    private static int soundState() throws Exception
    {
        Object[] sounds = (Object[]) Midlet.get("GameCanvas", "sounds");
        return (Integer) Midlet.call(sounds[0], "getState");
    }

    @Test
    public void soundToggleStopsAndPlaysTheTitleSound() throws Exception
    {
        Midlet.toMainMenu();
        Midlet.choose(2);
        assertEquals(1, Midlet.screen());
        // There are 3 entries here, against 2 in the options reached from the pause menu; index 2,
        // the reset, is only in this one.
        assertEquals(3, Midlet.get(Midlet.scene(), "anchorY2"));
        assertEquals(0, soundState());
        // Turning sound off clears inputLocked and stops the sound; turning it back on sets the
        // flag and plays again.
        Midlet.choose(0);
        assertEquals(false, Midlet.get("GameCore", "inputLocked"));
        assertEquals(1, soundState());
        Midlet.choose(0);
        assertEquals(true, Midlet.get("GameCore", "inputLocked"));
        assertEquals(0, soundState());
    }

    @Test
    public void aimSpeedCyclesThroughThreeValues() throws Exception
    {
        Midlet.toMainMenu();
        Midlet.choose(2);
        // Each choice of entry 1 steps the aim speed through 1, 2, 0 and back to 1.
        assertEquals(1, Midlet.get("GameCore", "statD"));
        Midlet.choose(1);
        assertEquals(2, Midlet.get("GameCore", "statD"));
        Midlet.choose(1);
        assertEquals(0, Midlet.get("GameCore", "statD"));
        Midlet.choose(1);
        assertEquals(1, Midlet.get("GameCore", "statD"));
        Midlet.paint();
    }

    @Test
    public void resetGameAsksThenClearsProgress() throws Exception
    {
        Midlet.toMainMenu();
        Midlet.set("GameCore", "worldIndex", 4);
        Midlet.set("GameCore", "totalScore", 700);
        Midlet.choose(2);
        Midlet.choose(2);
        // Screen 25 asks first; only the left soft key clears progress, setting world back to 1
        // and score to 0.
        assertEquals(25, Midlet.screen());
        Midlet.key(Midlet.SOFT_LEFT);
        assertEquals(0, Midlet.screen());
        assertEquals(1, Midlet.get("GameCore", "worldIndex"));
        assertEquals(0, Midlet.get("GameCore", "totalScore"));
    }

    @Test
    public void recordsShowTheBestsAndResetThem() throws Exception
    {
        Midlet.toMainMenu();
        Midlet.set("GameCore", "statA", 1200);
        Midlet.set("GameCore", "statB", 3400);
        Midlet.set("GameCore", "statC", 5600);
        Midlet.choose(1);
        assertEquals(27, Midlet.screen());
        Midlet.paint();
        // The records screen asks on screen 26 before the second press zeroes all three bests.
        Midlet.key(Midlet.SOFT_LEFT);
        assertEquals(26, Midlet.screen());
        Midlet.key(Midlet.SOFT_LEFT);
        assertEquals(0, Midlet.screen());
        assertEquals(0, Midlet.get("GameCore", "statA"));
        assertEquals(0, Midlet.get("GameCore", "statB"));
        assertEquals(0, Midlet.get("GameCore", "statC"));
    }
}
