import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Puzzle mode: a level cleared, a life lost, the next world opened. */
public class PuzzleTest
{
    private static int phase() throws Exception
    {
        return (Integer) Midlet.get(Midlet.menu(), "phase");
    }

    @Test
    public void puzzleLevelsClearLoseLivesAndOpenTheNextWorld() throws Exception
    {
        Midlet.start();
        Midlet.playFirstPuzzle();
        assertEquals(5, Midlet.get("GameCore", "unlockedMax"));

        // world 1, level 1: one row of one colour, cleared by one shot straight up, even when the
        // aim turns onto a bubble in the bottom row, with no landing cell, while the shot flies
        Midlet.shoot(() -> {
            Object board = Midlet.get(Midlet.menu(), "board");
            int[] cell = (int[]) Midlet.call(board, "cellFromPoint", Midlet.get(Midlet.menu(), "originX"), Midlet.call(board, "rowY", 8));
            Midlet.put(board, cell[0], 8, 1);
            Midlet.key(Midlet.LEFT);
            return true;
        });
        Midlet.waitUntil("the clear", () -> phase() == 2);
        Midlet.waitUntil("level 2", () -> (Integer) Midlet.get("GameCore", "lives") == 2 && phase() == 0);
        int score = (Integer) Midlet.get(Midlet.menu(), "score");
        assertTrue(score > 0);
        assertEquals(score, Midlet.get("GameCore", "hintsUsed"));
        assertEquals(true, ((boolean[]) Midlet.get("GameCore", "unlockedFlags"))[0]);
        assertEquals(6, Midlet.get("GameCore", "unlockedMax"));

        // a queue run out costs a life, and the level starts again with the score carried
        Object[] queue = (Object[]) Midlet.get(Midlet.menu(), "launchQueue");
        for (Object bubble : queue)
        {
            Midlet.call(bubble, "setType", 0);
        }
        Midlet.waitUntil("the lost life", () -> phase() == 3);
        Midlet.waitUntil("the restart", () -> phase() == 0);
        assertEquals(5, Midlet.get("GameCore", "unlockedMax"));
        assertEquals(2, Midlet.get("GameCore", "lives"));
        assertEquals(score, Midlet.get(Midlet.menu(), "score"));

        // after a second lost life the hint is offered: it costs a life and shows the marks
        queue = (Object[]) Midlet.get(Midlet.menu(), "launchQueue");
        for (Object bubble : queue)
        {
            Midlet.call(bubble, "setType", 0);
        }
        Midlet.waitUntil("the lost life", () -> phase() == 3);
        Midlet.waitUntil("the restart", () -> phase() == 0);
        assertEquals(8, Midlet.call(Midlet.menu(), "getHintKey"));
        Midlet.key(Midlet.SOFT_RIGHT);
        assertEquals(3, Midlet.get("GameCore", "unlockedMax"));
        assertEquals(true, Midlet.get(Midlet.get(Midlet.menu(), "board"), "animating"));

        // pause, quit to the level list, play level 10 with the other nine cleared
        Midlet.key(Midlet.SOFT_LEFT);
        Midlet.waitUntil("the pause menu", () -> Midlet.screen() == 3);
        Midlet.choose(3);
        Midlet.waitUntil("the level list", () -> Midlet.screen() == 18);
        boolean[] cleared = (boolean[]) Midlet.get("GameCore", "unlockedFlags");
        for (int i = 0; i < 9; i++)
        {
            cleared[i] = true;
        }
        Midlet.choose(9);
        Midlet.waitUntil("level 10", () -> Midlet.state() == 0 && phase() == 0);
        for (int row = 0; row < 4; row++)
        {
            Midlet.shoot();
        }
        Midlet.waitUntil("the level list of world 2", () -> Midlet.screen() == 18);
        assertEquals(2, Midlet.get("GameCore", "worldIndex"));
        assertEquals(2, Midlet.get("GameCore", "level"));
        assertEquals(false, ((boolean[]) Midlet.get("GameCore", "unlockedFlags"))[0]);
    }
}
