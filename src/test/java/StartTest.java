/*
 * Steps one MIDlet start from full loading through three splashes, each passed with fire, to the
 * sound question on screen 11 and then the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: loading bar, three splashes, the sound question, the main menu. */
public class StartTest
{
    @Test
    public void startShowsSplashesThenSoundQuestionThenMainMenu() throws Exception
    {
        Midlet.start();
        assertEquals(100, Midlet.get("GameCore", "loadProgress"));
        assertEquals(0, Midlet.get("GameCore", "splashIndex"));
        Midlet.key(Midlet.FIRE);
        assertEquals(1, Midlet.get("GameCore", "splashIndex"));
        Midlet.key(Midlet.FIRE);
        Midlet.key(Midlet.FIRE);
        assertEquals(11, Midlet.screen());

        // The left soft key answers the sound question with sound on (inputLocked set) and opens
        // the 5-entry main menu.
        Midlet.key(Midlet.SOFT_LEFT);
        assertEquals(0, Midlet.screen());
        assertEquals(true, Midlet.get("GameCore", "inputLocked"));
        assertEquals(5, Midlet.get(Midlet.scene(), "anchorY2"));
        int[] entries = (int[]) Midlet.get(Midlet.scene(), "colors");
        assertEquals(12, entries[6]);
        assertEquals(1, entries[10]);
    }
}
