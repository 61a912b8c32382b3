/*
 * Checks the hex-grid board rules on a board that Midlet.board(0) builds and places at (10, 20)
 * before each test. The rules covered are the mapping of points to cells, aim tracing, colour
 * groups and clearing, the dropping of unsupported bubbles, where falling bubbles fly to, and row
 * pushing. Most tests call the board's methods directly through reflection, with no game loop
 * involved. The falling-bubble test instead parks the loop and edits the board of a puzzle in
 * play, releasing the loop in a finally block.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;

/** The hex-grid rules play rests on, on a board made as advanceStage makes it. */
public class BoardRulesTest extends BoardCase
{
    /**
     * left and top repeat the origin that Midlet.board passes to setOrigin. cell is the board's
     * own cellWidth, so the pixel offsets below follow whatever width loadLayout set.
     */
    private int left, top, cell;

    /**
     * Runs before each test, so each test gets a new board object and never sees bubbles placed by
     * an earlier test.
     */
    @Before
    public void board() throws Exception
    {
        board = Midlet.board(0);
        left = 10;
        top = 20;
        cell = (Integer) Midlet.get(board, "cellWidth");
    }

    /**
     * The tests read the returned array as column, row and a third entry that is 0 inside the
     * walls and 1 for a point folded back from past a wall.
     */
    private int[] cellOf(int px, int py) throws Exception
    {
        return (int[]) Midlet.call(board, "cellFromPoint", px, py);
    }

    @Test
    public void pointsMapToCellsOnOffsetRowsAndFoldAtTheWalls() throws Exception
    {
        // Round trip over the first three rows, covering both row offsets: the pixel that columnX
        // and rowY give for a cell must map back to that same cell with no fold.
        for (int y = 0; y < 3; y++)
        {
            for (int x = 0; x < 10; x++)
            {
                int px = (Integer) Midlet.call(board, "columnX", x, y);
                int py = (Integer) Midlet.call(board, "rowY", y);
                assertArrayEquals(new int[] {x, y, 0}, cellOf(px, py));
            }
        }
        // row 1 is offset by half a cell
        assertEquals((Integer) Midlet.call(board, "columnX", 0, 0) + cell / 2 + 1, Midlet.call(board, "columnX", 0, 1));
        // just past the left wall: folded back onto column 0, one board width out
        int py = (Integer) Midlet.call(board, "rowY", 0);
        // left - 2 lies two pixels outside the left wall, yet it maps to column 0 with the fold
        // entry set to 1.
        assertArrayEquals(new int[] {0, 0, 1}, cellOf(left - 2, py));
    }

    @Test
    public void aimStopsBelowTheFirstBubbleAndBouncesOffAWall() throws Exception
    {
        // A single bubble in column 4 of the top row is the only obstacle; the shot starts one
        // cell below row 8 in column 4 and aims straight up at the top edge.
        put(4, 0, 1);
        int ox = (Integer) Midlet.call(board, "columnX", 4, 8);
        int oy = (Integer) Midlet.call(board, "rowY", 8) + cell;
        // The tests read hit[1] as the row where the path stops and hit[4] as 1 once the path has
        // folded at a wall. A straight shot therefore stops in row 1, beneath the bubble, with no
        // fold.
        int[] hit = (int[]) Midlet.call(board, "traceAim", ox, oy, ox, top, null);
        assertEquals(1, hit[1]);
        assertEquals(0, hit[4]);
        // aimed far to the right: the path crosses the right wall and comes back folded
        int boardWidth = (Integer) Midlet.get(board, "boardWidth");
        // The target x, one and a half board widths right of left, lies past the right wall, so
        // the path folds once and, with nothing in its way, runs up to row 0. hit[2] stays beyond
        // left + boardWidth.
        hit = (int[]) Midlet.call(board, "traceAim", ox, oy, left + boardWidth * 3 / 2, top, null);
        assertEquals(1, hit[4]);
        assertEquals(0, hit[1]);
        assertTrue(hit[2] > left + boardWidth);
    }

    @Test
    public void likeBubblesFloodIntoGroupsAndAShotClearsItsGroup() throws Exception
    {
        // Columns 0 to 2 of row 0 get colour 2, with a colour-3 bubble at column 3 and a lone
        // colour-2 bubble at column 5. rebuildGroups finds one group, and the lone bubble stays
        // outside every group with index -1.
        for (int x = 0; x < 3; x++)
        {
            put(x, 0, 2);
        }
        put(5, 0, 2);
        put(3, 0, 3);
        Midlet.call(board, "rebuildGroups");
        assertEquals(1, Midlet.get(board, "groupCount"));
        assertEquals(0, Midlet.get(at(1, 0), "groupIndex"));
        assertEquals(-1, Midlet.get(at(5, 0), "groupIndex"));

        // A GameCanvas built on the board serves as the shot. Placed at (1, 1) with colour 2, it
        // clears the run and itself, while the colour-3 bubble and the detached colour-2 bubble
        // stay.
        Object shot = Midlet.make("GameCanvas", board);
        Midlet.call(shot, "setType", 2);
        Midlet.call(board, "placePiece", 1, 1, shot, false);
        assertEquals(0, kind(0, 0));
        assertEquals(0, kind(2, 0));
        assertEquals(0, kind(1, 1));
        assertEquals(3, kind(3, 0));
        assertEquals(2, kind(5, 0));

        // a shot of another colour settles beside the bubbles
        Midlet.call(shot, "setType", 1);
        // With colour 1 the shot has no match at (5, 1), so it settles there and the colour-2
        // bubble above it is untouched.
        Midlet.call(board, "placePiece", 5, 1, shot, false);
        assertEquals(1, kind(5, 1));
        assertEquals(2, kind(5, 0));
    }

    @Test
    public void bubblesHangingFromNothingDrop() throws Exception
    {
        // (0, 0) and (0, 1) hang from the top row and stay. The pair at rows 2 and 3 of column 6
        // has empty cells above it, so resolveGroups clears both of them.
        put(0, 0, 1);
        put(0, 1, 1);
        put(6, 2, 4);
        put(6, 3, 5);
        Midlet.call(board, "resolveGroups", false);
        assertEquals(1, kind(0, 1));
        assertEquals(0, kind(6, 2));
        assertEquals(0, kind(6, 3));
        // The dropped bubbles keep their kinds in the board's slots array, here with the upper one
        // first.
        Object[] falling = (Object[]) Midlet.get(board, "slots");
        assertEquals(4, Midlet.get(falling[0], "kind"));
        assertEquals(5, Midlet.get(falling[1], "kind"));
    }

    @Test
    public void fallingBubblesFlyToAGroupOfTheirColourHoweverManyThereAre() throws Exception
    {
        // in play, while the loop waits: three falling bubbles of a colour, six groups of it
        Midlet.playFirstPuzzle();
        // park stops the game loop at the end of a frame so the live board can be edited without a
        // frame running. The finally block must count the latch down, or the loop stays stopped.
        CountDownLatch release = Midlet.park();
        try
        {
            board = Midlet.get(Midlet.menu(), "board");
            // Clears every cell of the live board first, so only the bubbles placed below take
            // part.
            for (Object cell : (Object[]) Midlet.get(board, "cells"))
            {
                Midlet.call(cell, "reset");
            }
            // Six pairs of colour-1 bubbles, three pairs in row 0 and three in row 2, make the six
            // groups of that colour.
            int[][] pairs = {{0, 0, 1, 0}, {3, 0, 4, 0}, {6, 0, 7, 0}, {2, 2, 3, 2}, {5, 2, 6, 2}, {8, 2, 9, 2}};
            for (int[] pair : pairs)
            {
                put(pair[0], pair[1], 1);
                put(pair[2], pair[3], 1);
            }
            // what holds the lower groups, in another colour
            for (int[] cell : new int[][] {{2, 0}, {5, 0}, {8, 0}, {9, 0}, {2, 1}, {5, 1}, {8, 1}})
            {
                // Colour-2 bubbles in rows 0 and 1 link the row-2 pairs up to the top, so those
                // pairs are held and do not drop.
                put(cell[0], cell[1], 2);
            }
            // Three colour-1 bubbles in column 0, rows 5 to 7, have nothing holding them; these
            // are the ones that fall.
            for (int y = 5; y < 8; y++)
            {
                put(0, y, 1);
            }
            // timers[0] of 1 is the state the test expects for the first falling bubble even
            // though six groups of its colour could receive it.
            assertTrue((Boolean) Midlet.call(board, "resolveGroups", true));
            assertEquals(1, ((int[]) Midlet.get(board, "timers"))[0]);
        }
        finally
        {
            release.countDown();
        }
    }

    @Test
    public void pushRowsShiftsDownAndReportsAFullBottomRow() throws Exception
    {
        // With the top row empty except for (3, 0), the push reports false: (3, 0) then reads kind
        // 32 and the bubble sits at (3, 1).
        put(3, 0, 2);
        assertFalse((Boolean) Midlet.call(board, "pushRows", true));
        assertEquals(32, kind(3, 0));
        assertEquals(2, kind(3, 1));
        // A bubble in the bottom row, row 8, makes the next push return true.
        put(7, 8, 1);
        assertTrue((Boolean) Midlet.call(board, "pushRows", true));
        assertTrue((Boolean) Midlet.call(board, "isCleared") == false);
        Midlet.call(at(3, 1), "reset");
        Midlet.call(at(7, 8), "reset");
        assertTrue((Boolean) Midlet.call(board, "isCleared"));
        // Column 10 is one past the ten columns the tests use, and cellAt gives null there.
        assertNull(Midlet.call(board, "cellAt", 10, 0));
    }
}
