import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Exit from the main menu, behind its confirmation. */
public class ExitTest
{
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception
    {
        Midlet.start();
        Midlet.toMainMenu();
        Midlet.choose(4);
        assertEquals(5, Midlet.screen());
        Midlet.key(Midlet.SOFT_RIGHT);
        assertEquals(0, Midlet.screen());

        Midlet.choose(4);
        // state 5 destroys the MIDlet, and its loop draws no more frames
        Midlet.send("keyPressed", Midlet.SOFT_LEFT);
        Midlet.waitUntil("the exit", () -> Midlet.state() == 5);
    }
}
