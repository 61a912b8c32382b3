/*
 * Calls the static table readers and the time formatting of GameCanvas and BubbleShooterScreen
 * directly, and builds one GameCanvas for a 176 by 220 screen, with no MIDlet started.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Rules that need no resources: the packed tables and the time format. */
public class TableRulesTest
{
    @Test
    public void unpackTableReadsCountWidthAndNegatives()
    {
        // count 4, width 4 (mask 15): values above the mask are negatives stored as mask - v
        String packed = "xx" + (char) 4 + (char) 4 + (char) 3 + (char) 15 + (char) 16 + (char) 25;
        // Reading starts at offset 2, past the two filler chars: 16 gives 15 - 16 = -1 and 25
        // gives 15 - 25 = -10.
        assertArrayEquals(new int[] {3, 15, -1, -10}, GameCanvas.unpackTable(2, packed));
    }

    @Test
    public void hexDirectionsHoldTheNeighboursOfBothRowKinds()
    {
        // interact reads pairs 0-5 on plain rows and 2-7 on alternate rows
        int[] t = GameCanvas.neighbourOffsets;
        assertEquals(16, t.length);
        // The eight middle values are shared; plain rows add the pairs (-1, -1) and (-1, 1), and
        // alternate rows add (1, -1) and (1, 1).
        assertArrayEquals(new int[] {-1, -1, -1, 1, -1, 0, 1, 0, 0, -1, 0, 1}, java.util.Arrays.copyOfRange(t, 0, 12));
        assertArrayEquals(new int[] {-1, 0, 1, 0, 0, -1, 0, 1, 1, -1, 1, 1}, java.util.Arrays.copyOfRange(t, 4, 16));
    }

    @Test
    public void everyScreenTableHasAHeaderAndItsCommands()
    {
        GameCore.screenWidth = 176;
        GameCore.screenHeight = 220;
        GameCanvas scene = new GameCanvas();
        assertEquals(32, scene.screenLayouts.length);
        for (int s = 0; s < 32; s++)
        {
            int[] layout = scene.screenLayouts[s];
            // Each layout has six values before its entries; a screen with none still has one
            // tileMap row.
            int entries = layout.length - 6;
            assertEquals("screen " + s, Math.max(1, entries), scene.tileMap[s].length);
        }
        assertEquals(scene.guideTexts.length, scene.guideKinds.length);
        assertEquals(10, scene.shopTexts.length);
    }

    @Test
    public void readPackedBytesReadsLengthThenBytes()
    {
        // From offset 1 the length 2 is read, then the bytes 1 and 255, and 255 as a byte is -1.
        assertArrayEquals(new byte[] {1, -1}, BubbleShooterScreen.readPackedBytes(1, "z" + (char) 2 + (char) 1 + (char) 255));
        // levelTable: high nibble the variant, low nibble the map
        assertEquals(BubbleShooterScreen.getLevelHigh(0, 1) * 16 + Integer.parseInt(BubbleShooterScreen.getMapFileName(0, 1).replace(".map", "")),
                BubbleShooterScreen.readPackedBytes(4, BubbleShooterScreen.TABLES)[1]);
    }

    @Test
    public void formatTimePadsMinutesSecondsAndFrames()
    {
        assertEquals("00:00", BubbleShooterScreen.formatTime(0, false));
        assertEquals("03:05", BubbleShooterScreen.formatTime(185000, false));
        // 754500 ms is 12 min 34.5 s, and the 500 ms show as 30, so the third field counts
        // sixtieths of a second; 100 ms of 1100 gives 06.
        assertEquals("12:34:30", BubbleShooterScreen.formatTime(754500, true));
        assertEquals("00:01:06", BubbleShooterScreen.formatTime(1100, true));
    }
}
