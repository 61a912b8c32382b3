/*
 * Walks the lists reached from the main menu's first entry, screen 15. On screens 16, 22 and 17,
 * choosing entry 1 leaves the screen unchanged. On screen 17, entry 0 leads to screen 18 and from
 * there into a puzzle game.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The level lists: locked entries are refused, an open one starts loading its game. */
public class LevelListTest
{
    @Test
    public void listsRefuseLockedEntriesAndStartAnOpenOne() throws Exception
    {
        Midlet.start();
        Midlet.toMainMenu();
        Midlet.choose(0);
        assertEquals(15, Midlet.screen());

        Midlet.choose(1);
        assertEquals(16, Midlet.screen());
        Midlet.choose(1);
        assertEquals(16, Midlet.screen());
        Midlet.paint();
        Midlet.key(Midlet.SOFT_RIGHT);

        Midlet.choose(2);
        assertEquals(22, Midlet.screen());
        Midlet.choose(1);
        assertEquals(22, Midlet.screen());
        Midlet.paint();
        Midlet.key(Midlet.SOFT_RIGHT);

        Midlet.choose(0);
        assertEquals(17, Midlet.screen());
        Midlet.choose(1);
        assertEquals(17, Midlet.screen());
        Midlet.paint();
        Midlet.choose(0);
        assertEquals(18, Midlet.screen());
        // After entry 0, level reads 1.
        assertEquals(1, Midlet.get("GameCore", "level"));
        Midlet.paint();
        Midlet.choose(0);
        // The game object already exists once loading starts, so its mode and the lives are
        // checked before play begins.
        Object menu = Midlet.get("GameCore", "menu");
        assertEquals(0, Midlet.get(menu, "mode"));
        assertEquals(1, Midlet.get("GameCore", "lives"));
        Midlet.waitUntil("the game", () -> Midlet.state() == 0);
    }
}
