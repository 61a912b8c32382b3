/*
 * Checks GameCore's static helpers on a MIDlet that is started once and left on the main menu. The
 * helpers covered are the mapping of device key codes to action numbers, the text table, wrapped
 * text layout and resource loading. Each test calls the helpers directly through Midlet's
 * reflection instead of pressing keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menus rest on: key mapping, the text table, wrapping, resource loading. */
public class CoreRulesTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Midlet.start();
        Midlet.toMainMenu();
    }

    /**
     * mapKey returns a byte action number; the expected results depend on GameCore.state, which is
     * 1 in the menus.
     */
    private static byte map(int key) throws Exception
    {
        return (Byte) Midlet.call("GameCore", "mapKey", key);
    }

    @Test
    public void keysMapByStateWithSoftKeysFirst() throws Exception
    {
        assertEquals(1, map(Midlet.SOFT_LEFT));
        assertEquals(2, map(Midlet.SOFT_RIGHT));
        assertEquals(4, map(Midlet.RIGHT));
        assertEquals(7, map('5'));
        assertEquals(0, map('#'));
        // play's state with no game: only while the loop and the event thread wait
        java.util.concurrent.CountDownLatch release = Midlet.park();
        Midlet.set("GameCore", "state", 0);
        try
        {
            // In state 0 RIGHT, '5' and UP give different actions than in the menus, while
            // SOFT_LEFT still gives 1.
            assertEquals(9, map(Midlet.RIGHT));
            assertEquals(13, map('5'));
            assertEquals(12, map(Midlet.UP));
            assertEquals(1, map(Midlet.SOFT_LEFT));
        }
        finally
        {
            Midlet.set("GameCore", "state", 1);
            release.countDown();
        }
        // every action has its slot in the per-action arrays
        assertEquals(24, ((boolean[]) Midlet.get("GameCore", "keyPressedFlags")).length);
    }

    @Test
    public void textTableHoldsEveryTextAndAddsToText63InAGame() throws Exception
    {
        // An index past the table, such as 5000, gives an empty string instead of throwing.
        assertEquals("OPTIONS", Midlet.text(0));
        assertEquals("LOCKED", Midlet.text(76));
        assertEquals("", Midlet.text(5000));
        // GameCore.menu is null here, so text 63 is read with nothing added by a game and has no
        // surrounding blanks.
        assertEquals(Midlet.text(63), Midlet.text(63).trim());
        assertNull(Midlet.get("GameCore", "menu"));
        assertEquals(true, (Integer) Midlet.get("GameCore", "textCount") > 105);
    }

    @Test
    public void wrappingBreaksAtSpacesAndNewlines() throws Exception
    {
        int line = (Integer) Midlet.get("GameCore", "lineHeight");
        // 5-pixel glyphs and 1 pixel of spacing: "AAAA BBBB" is 53 pixels wide
        int oneLine = (Integer) Midlet.call("GameCore", "drawWrappedText", null, "AAAA BBBB", 0, 0, 3, 100, false, 0, 0);
        assertEquals(line, oneLine);
        int twoLines = (Integer) Midlet.call("GameCore", "drawWrappedText", null, "AAAA BBBB", 0, 0, 3, 40, false, 0, 0);
        assertEquals(2 * line + 3, twoLines);
        int broken = (Integer) Midlet.call("GameCore", "drawWrappedText", null, "AA\nBB", 0, 0, 3, 100, false, 0, 0);
        assertEquals(2 * line + 3, broken);
        assertEquals(53, Midlet.call("GameCore", "measureTextWidth", "AAAA BBBB"));
        // lines past the limit are only counted, and the clip is the whole screen again after
        Object height = Midlet.get("GameCore", "screenHeight");
        Object g = Midlet.call(Midlet.call("javax.microedition.lcdui.Image", "createImage", Midlet.get("GameCore", "screenWidth"), height), "getGraphics");
        // When drawing into a real image with the last argument set to one line height, the call
        // leaves wrappedLineCount at 1. The clip it narrows while drawing is back to the full
        // screen height afterwards.
        Midlet.call("GameCore", "drawWrappedText", g, "AAAA BBBB", 0, 0, 3, 40, false, 0, line);
        assertEquals(1, Midlet.get("GameCore", "wrappedLineCount"));
        assertEquals(height, Midlet.call(g, "getClipHeight"));
    }

    @Test
    public void resourcesComeFromTheJarWhenNoPackHoldsThem() throws Exception
    {
        // With packCount at 0, each lookup falls back to the jar. A missing name gives null from
        // openResource, loadImage and readResourceBytes alike, and the bytes of title must equal
        // the file under src/main/resources.
        assertEquals(0, Midlet.get("GameCore", "packCount"));
        assertNotNull(Midlet.call("GameCore", "openResource", "keys.properties"));
        assertNull(Midlet.call("GameCore", "openResource", "missing.dat"));
        assertNull(Midlet.call("GameCore", "loadImage", "missing.png"));
        assertNotNull(Midlet.call("GameCore", "loadImage", "logo.png"));
        assertArrayEquals(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/resources/title")),
                (byte[]) Midlet.call("GameCore", "readResourceBytes", "title"));
        // SpriteSet.load takes an animation data file, three images and a data file, and returns
        // true for these jar resources.
        assertEquals(true, Midlet.call(Midlet.make("SpriteSet"), "load", "pieces_ani.dat", "pieces0.png", "pieces1.png", "pieces2.png", "pieces.dat"));
        assertNull(Midlet.call("GameCore", "readResourceBytes", "missing"));
    }
}
