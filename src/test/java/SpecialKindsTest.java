/*
 * Places pieces of each special kind on a fresh board from Midlet.board(2) and checks the cells,
 * score and timers they change. Cells are set directly with put, and a shot is a GameCanvas object
 * given a kind and placed with placePiece. A kind of 0 means an empty cell.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The special kinds met in arcade, as interact and update make them behave. */
public class SpecialKindsTest extends BoardCase
{
    private Object game;

    @Before
    public void board() throws Exception
    {
        board = Midlet.board(2);
        game = Midlet.get(board, "game");
    }

    private void fill(int rows) throws Exception
    {
        // Fills the rows across 10 columns with colours 1 to 3, shifted by one per row, so row 0
        // reads 1, 2, 3, 1 and row 1 reads 2, 3, 1, 2.
        for (int y = 0; y < rows; y++)
        {
            for (int x = 0; x < 10; x++)
            {
                put(x, y, 1 + (x + y) % 3);
            }
        }
    }

    /** A shot of that kind settles at (x, y). */
    private void shoot(int kind, int x, int y) throws Exception
    {
        Object shot = Midlet.make("GameCanvas", board);
        Midlet.call(shot, "setType", kind);
        // Groups are rebuilt from the cells written by put before the shot is placed.
        Midlet.call(board, "rebuildGroups");
        Midlet.call(board, "placePiece", x, y, shot, false);
    }

    private int count() throws Exception
    {
        int n = 0;
        for (Object cell : (Object[]) Midlet.get(board, "cells"))
        {
            n += (Integer) Midlet.get(cell, "kind") != 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void bombRowAndColumnBlastsClearTheirCells() throws Exception
    {
        fill(5);
        // Kind 24 at (4, 5) clears itself and (4, 4) but leaves (2, 4); kind 15 clears all of row
        // 2; kind 9 clears column 6 from row 0 to 8.
        shoot(24, 4, 5);
        assertEquals(0, kind(4, 4));
        assertEquals(0, kind(4, 5));
        assertEquals(kind(2, 4) != 0, true);

        fill(5);
        shoot(15, 4, 2);
        for (int x = 0; x < 10; x++)
        {
            assertEquals(0, kind(x, 2));
        }
        assertTrue(kind(4, 1) != 0);

        fill(5);
        shoot(9, 6, 5);
        for (int y = 0; y < 9; y++)
        {
            assertEquals(0, kind(6, y));
        }
    }

    @Test
    public void colourBlastClearsTheColoursItTouchesAndQuakeDropsBubbles() throws Exception
    {
        fill(3);
        put(5, 3, 0);
        // With fill, (5, 2) holds 1 + 7 % 3 = 2, so no cell of colour 2 may remain in rows 0 to 2.
        int neighbour = kind(5, 2);
        shoot(16, 5, 3);
        for (int y = 0; y < 3; y++)
        {
            for (int x = 0; x < 10; x++)
            {
                assertTrue(kind(x, y) != neighbour);
            }
        }

        fill(3);
        int before = count();
        shoot(11, 5, 3);
        assertTrue(count() < before);
        // an empty row above the quake: it goes on to the rows above that
        fill(3);
        put(3, 4, 25);
        before = count();
        shoot(11, 4, 4);
        assertTrue(count() < before);
    }

    @Test
    public void multiHitKindsStepOnEachHitAndTheArmouredOnePays() throws Exception
    {
        put(4, 0, 18);
        put(7, 0, 21);
        int money = (Integer) Midlet.get("GameCore", "totalScore");
        // Each round hits both cells: (4, 0) steps 18, 19, 20, then empty, and (7, 0) steps 21,
        // 22, 23, then empty. The six shots together add 10 to totalScore.
        for (int hit = 19; hit <= 21; hit++)
        {
            shoot(1, 4, 1);
            shoot(1, 7, 1);
            assertEquals(hit == 21 ? 0 : hit, kind(4, 0));
            assertEquals(hit == 21 ? 0 : hit + 3, kind(7, 0));
            // a hit stops the shot: it does not stay
            assertEquals(0, kind(4, 1));
        }
        assertEquals(money + 10, Midlet.get("GameCore", "totalScore"));
    }

    @Test
    public void vinesSpreadGoldPaysAndTheCleanerRemovesVines() throws Exception
    {
        put(4, 0, 10);
        put(5, 0, 2);
        // interact on the vine at (4, 0) turns the colour at (5, 0) into a vine, and the cleaner
        // then empties (4, 0) and (6, 0).
        Midlet.call(at(4, 0), "interact", 4, 0, 6);
        assertEquals(10, kind(5, 0));

        put(6, 0, 10);
        shoot(12, 6, 1);
        assertEquals(0, kind(4, 0));
        assertEquals(0, kind(6, 0));

        int money = (Integer) Midlet.get("GameCore", "totalScore");
        put(0, 0, 3);
        put(1, 0, 3);
        put(2, 0, 13);
        // Shooting colour 3 below the two at (0, 0) and (1, 0) clears the gold at (2, 0) and adds
        // 10.
        shoot(3, 0, 1);
        assertEquals(0, kind(2, 0));
        assertEquals(money + 10, Midlet.get("GameCore", "totalScore"));
    }

    @Test
    public void fireBurnsThroughIdolsPayAndHourglassesDelayRows() throws Exception
    {
        fill(4);
        int x = (Integer) Midlet.call(board, "columnX", 4, 8);
        int y = (Integer) Midlet.call(board, "rowY", 8);
        Object fire = Midlet.make("GameCanvas", board);
        Midlet.call(fire, "setType", 17);
        // The fire shot, traced straight up from row 8, reaches row 0 through the four filled
        // rows.
        int[] hit = (int[]) Midlet.call(board, "traceAim", x, y, x, 20, fire);
        assertEquals(0, hit[1]);

        put(0, 0, 4);
        put(1, 0, 4);
        put(2, 0, 8);
        put(1, 1, 14);
        int score = (Integer) Midlet.get(game, "score");
        Midlet.set(game, "nextDropTime", 1000);
        // Once (2, 0) and (1, 1) are cleared, the score rises by at least 10000 and nextDropTime
        // moves from 1000 to 11000.
        Midlet.set(board, "lastBonusTick", (Integer) Midlet.call("GameCore", "getGameTime") - 10000);
        shoot(4, 0, 1);
        assertEquals(0, kind(2, 0));
        assertEquals(0, kind(1, 1));
        assertTrue((Integer) Midlet.get(game, "score") >= score + 10000);
        assertEquals(11000, Midlet.get(game, "nextDropTime"));
    }

    @Test
    public void anchorsHoldWhatHangsFromThem() throws Exception
    {
        put(3, 4, 25);
        put(3, 5, 2);
        put(7, 5, 2);
        // (3, 5) hangs under the anchor and stays; (7, 5) has nothing holding it and is dropped.
        Midlet.call(board, "resolveGroups", false);
        assertEquals(25, kind(3, 4));
        assertEquals(2, kind(3, 5));
        assertEquals(0, kind(7, 5));
    }
}
