import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Timed mode: shamans and bonuses, the 3-minute mark, the results. */
public class TimedTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Midlet.start();
    }

    private static void startTimedLevel() throws Exception
    {
        Midlet.toMainMenu();
        Midlet.choose(0);
        Midlet.choose(1);
        Midlet.choose(0);
        Midlet.waitUntil("the game", () -> Midlet.state() == 0 && (Integer) Midlet.get(Midlet.menu(), "phase") == 0);
        assertEquals(1, Midlet.get(Midlet.menu(), "mode"));
    }

    private static Object target(Object menu) throws Exception
    {
        return Midlet.call(Midlet.get(menu, "board"), "cellAt", Midlet.get(menu, "cursorCol"), Midlet.get(menu, "cursorRow"));
    }

    /**
     * Calls a shaman and returns him once he flies with the next one not yet due; a shaman already
     * flying is let go first. The next may come in the very frame after this one is gone.
     */
    private static Object callShaman(Object menu) throws Exception
    {
        Midlet.set(menu, "nextBonusTime", 0);
        Midlet.waitUntil("a shaman", () -> Midlet.get(menu, "flyingBubble") != null
                && (Integer) Midlet.get(menu, "nextBonusTime") > 0);
        return Midlet.get(menu, "flyingBubble");
    }

    @Test
    public void shamansMarkBubblesAndPayDoublingBonuses() throws Exception
    {
        startTimedLevel();
        final Object menu = Midlet.menu();
        final Object shaman = callShaman(menu);
        Object cell = target(menu);
        Midlet.waitUntil("the landing", () -> Midlet.get(menu, "flyingBubble") != shaman);
        // level 1's shamans make their bubble active or a stone
        assertTrue((Boolean) Midlet.get(cell, "active") || (Integer) Midlet.get(cell, "kind") == 7);

        // clearing the bubble under a flying shaman pays 100, then 200
        for (int bonus = 100; bonus <= 200; bonus *= 2)
        {
            final Object flying = callShaman(menu);
            int score = (Integer) Midlet.get(menu, "score");
            Midlet.call(target(menu), "reset");
            Midlet.waitUntil("the bonus", () -> Midlet.get(menu, "flyingBubble") != flying);
            assertEquals(score + bonus, Midlet.get(menu, "score"));
        }
        assertEquals(2, Midlet.get(menu, "popStreak"));

        // a cleared board pays 500, and a new board comes
        Object board = Midlet.get(menu, "board");
        int score = (Integer) Midlet.get(menu, "score");
        for (Object c : (Object[]) Midlet.get(board, "cells"))
        {
            Midlet.call(c, "reset");
        }
        Midlet.waitUntil("the new board", () -> !(Boolean) Midlet.call(board, "isCleared"));
        assertEquals(score + 500, Midlet.get(menu, "score"));
    }

    @Test
    public void pastTheMarkTheNextLevelOpensAndAFullBoardEndsInAWin() throws Exception
    {
        startTimedLevel();
        final Object menu = Midlet.menu();
        assertEquals(0, Midlet.get("GameCore", "coins"));
        Midlet.cheat("0946");
        Midlet.waitUntil("the mark", () -> (Integer) Midlet.get(menu, "phase") == 1);
        assertEquals(1, Midlet.get("GameCore", "coins"));

        // the bottom row taken: the next row overflows the board
        Midlet.overflow(menu);
        Midlet.waitUntil("the results", () -> Midlet.screen() == 19);
        assertEquals(true, Midlet.get("GameCore", "resultWon"));
        assertTrue((Integer) Midlet.get("GameCore", "resultTime") >= 180000);
        assertEquals(Midlet.get(menu, "score"), Midlet.get("GameCore", "resultScore"));
        assertEquals(Midlet.get(menu, "popStreak"), Midlet.get("GameCore", "resultPopStreak"));
        Midlet.paint();
        Midlet.key(Midlet.SOFT_LEFT);
        assertEquals(16, Midlet.screen());
    }
}
