/*
 * Checks pausing of a MIDlet started once for the class: the pause menu opened by the left soft
 * key in play, pauseApp and startApp called on the MIDlet object held by GameCore, and a pause
 * that lands while a level loads. Screens change on the game's own thread, so each step waits for
 * the screen or state number it needs before acting.
 */
import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;

import org.junit.BeforeClass;
import org.junit.Test;

/** Pause and resume: the in-game menu, hiding the MIDlet in play and while a game loads. */
public class PauseTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Midlet.start();
    }

    private static Object midlet() throws Exception
    {
        return Midlet.get("GameCore", "midlet");
    }

    private static int soundState() throws Exception
    {
        return (Integer) Midlet.call(((Object[]) Midlet.get("GameCanvas", "sounds"))[0], "getState");
    }

    private static boolean running() throws Exception
    {
        return (Boolean) Midlet.get("GameCore", "running");
    }

    @Test
    public void inGameMenuPlaysOnRestartsShowsOptionsAndQuits() throws Exception
    {
        Midlet.playFirstPuzzle();
        Midlet.key(Midlet.SOFT_LEFT);
        // Screen 3 is the pause menu with 4 entries, and running stays false until entry 0 resumes
        // play.
        Midlet.waitUntil("the pause menu", () -> Midlet.screen() == 3);
        assertEquals(4, Midlet.get(Midlet.scene(), "anchorY2"));
        assertEquals(false, running());
        Midlet.choose(0);
        Midlet.waitUntil("play", () -> Midlet.state() == 0);
        assertEquals(true, running());
        assertEquals(0, soundState());

        Midlet.key(Midlet.SOFT_LEFT);
        Midlet.waitUntil("the pause menu", () -> Midlet.screen() == 3);
        // Restart discards the 999: the score goes back to the value GameCore keeps in hintsUsed.
        Midlet.set(Midlet.menu(), "score", 999);
        Midlet.choose(1);
        Midlet.waitUntil("play", () -> Midlet.state() == 0);
        assertEquals(Midlet.get("GameCore", "hintsUsed"), Midlet.get(Midlet.menu(), "score"));

        Midlet.key(Midlet.SOFT_LEFT);
        Midlet.waitUntil("the pause menu", () -> Midlet.screen() == 3);
        Midlet.choose(2);
        assertEquals(1, Midlet.screen());
        // Options from the pause menu have 2 entries, and the right soft key returns to the pause
        // menu rather than the main menu.
        assertEquals(2, Midlet.get(Midlet.scene(), "anchorY2"));
        Midlet.key(Midlet.SOFT_RIGHT);
        assertEquals(3, Midlet.screen());
        Midlet.choose(3);
        Midlet.waitUntil("the level list", () -> Midlet.screen() == 18);
    }

    @Test
    public void hidingInPlayPausesTheClockAndTheMusic() throws Exception
    {
        Midlet.playFirstPuzzle();
        Midlet.call(midlet(), "pauseApp");
        Midlet.waitUntil("the pause menu", () -> Midlet.screen() == 3);
        // pauseApp stops the sound (state 1), and startApp alone does not resume: the game time
        // stays fixed over ten frames until entry 0 is chosen.
        assertEquals(1, soundState());
        Midlet.call(midlet(), "startApp");
        int time = (Integer) Midlet.call("GameCore", "getGameTime");
        Midlet.frames(10);
        assertEquals(time, Midlet.call("GameCore", "getGameTime"));
        Midlet.choose(0);
        Midlet.waitUntil("play", () -> Midlet.state() == 0);
        assertEquals(true, running());
        assertEquals(0, soundState());
    }

    /** Chooses level 1 and hides the MIDlet while the game loads. */
    private static void hideWhileLoading() throws Exception
    {
        Midlet.toMainMenu();
        Midlet.choose(0);
        Midlet.choose(0);
        Midlet.choose(0);
        // The two latches order the steps: the press is sent before the first is counted down, and
        // pauseApp is called during loading (state 3) before the second is, so the load ends on
        // screen 4.
        CountDownLatch first = Midlet.park();
        Midlet.call(Midlet.game, "keyPressed", Midlet.FIRE);
        CountDownLatch second = Midlet.hold();
        first.countDown();
        Midlet.waitUntil("the loading", () -> Midlet.state() == 3);
        Midlet.call(midlet(), "pauseApp");
        second.countDown();
        Midlet.send("keyReleased", Midlet.FIRE);
        Midlet.waitUntil("the interrupted load", () -> Midlet.screen() == 4);
        Midlet.call(midlet(), "startApp");
    }

    @Test
    public void hidingWhileLoadingOffersToGoOnOrQuit() throws Exception
    {
        hideWhileLoading();
        // Entry 0 on screen 4 goes on into the level in mode 0; after quitting, a second
        // interrupted load takes entry 1 back to the main menu.
        Midlet.choose(0);
        Midlet.waitUntil("play", () -> Midlet.state() == 0);
        assertEquals(0, Midlet.get(Midlet.menu(), "mode"));

        Midlet.key(Midlet.SOFT_LEFT);
        Midlet.waitUntil("the pause menu", () -> Midlet.screen() == 3);
        Midlet.choose(3);
        hideWhileLoading();
        Midlet.choose(1);
        Midlet.waitUntil("the main menu", () -> Midlet.screen() == 0);
    }
}
