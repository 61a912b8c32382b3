/*
 * Types cheat codes through Midlet.cheat, a '#' press followed by four digit presses, first on the
 * main menu and then in a running puzzle, and checks the fields each code sets. The second test
 * restarts the MIDlet with the extra jad line "CheatsOn: N"; with that line one code changes
 * nothing while another still works.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Cheat codes: '#' and four digits, in the menus and in play. */
public class CheatTest
{
    @Test
    public void cheatsWorkInTheMenusAndInPlay() throws Exception
    {
        Midlet.start();
        Midlet.toMainMenu();
        Midlet.cheat("2005");
        assertEquals(true, Midlet.get("GameCore", "debugOverlay"));
        Midlet.paint();
        Midlet.cheat("3674");
        assertEquals(10000, Midlet.get("GameCore", "totalScore"));
        // A single code sets three GameCore fields at once.
        Midlet.cheat("6736");
        assertEquals(49, Midlet.get("GameCore", "bonusCoins"));
        assertEquals(5, Midlet.get("GameCore", "coins"));
        assertEquals(10, Midlet.get("GameCore", "worldIndex"));

        // in play: lives, points, the aim guide and the rows (the digits also moved the menu)
        Midlet.playFirstPuzzle();
        Object menu = Midlet.menu();
        Midlet.cheat("4278");
        assertEquals(999, Midlet.get("GameCore", "unlockedMax"));
        assertEquals(999, Midlet.get("GameCore", "maxLives"));
        // The score is read first so that the check is relative: the code adds 1000 to whatever
        // the puzzle already had.
        int score = (Integer) Midlet.get(menu, "score");
        Midlet.cheat("7668");
        assertEquals(score + 1000, Midlet.get(menu, "score"));
        Midlet.cheat("0246");
        assertEquals(true, Midlet.get(menu, "guideHidden"));
        // The same code entered twice switches moveInterval from 15000 back to 0.
        Midlet.cheat("8463");
        assertEquals(15000, Midlet.get(menu, "moveInterval"));
        Midlet.cheat("8463");
        assertEquals(0, Midlet.get(menu, "moveInterval"));
    }

    @Test
    public void cheatsOnNTurnsAllButTheFrameRateOff() throws Exception
    {
        Midlet.start("CheatsOn: N");
        Midlet.toMainMenu();
        Midlet.cheat("3674");
        assertEquals(0, Midlet.get("GameCore", "totalScore"));
        Midlet.cheat("2005");
        assertEquals(true, Midlet.get("GameCore", "debugOverlay"));
    }
}
