/*
 * Opens the help menu, screen 2, from the main menu and checks the page each entry leads to, the
 * start of the about text, and stepping through the bubble guide.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The help menu: its pages, the about text and the bubble guide. */
public class HelpTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Midlet.start();
        Midlet.toMainMenu();
    }

    @Test
    public void helpEntriesOpenTheirPages() throws Exception
    {
        // pages[i] is the screen that entry i of the help list opens. Each pass goes back to the
        // main menu first, paints the page once, and must return to screen 2 on SOFT_RIGHT.
        int[] pages = {6, 8, 7, 9, 31};
        for (int i = 0; i < pages.length; i++)
        {
            Midlet.toMainMenu();
            Midlet.choose(3);
            assertEquals(2, Midlet.screen());
            Midlet.choose(i);
            assertEquals(pages[i], Midlet.screen());
            Midlet.paint();
            Midlet.key(Midlet.SOFT_RIGHT);
            assertEquals(2, Midlet.screen());
        }
    }

    @Test
    public void aboutStartsWithNameVendorAndVersion() throws Exception
    {
        // Text 105 is checked as the about page, whose first three lines must be the name, the
        // vendor and the version.
        assertTrue(Midlet.text(105), Midlet.text(105).startsWith("INCAQ\nINCAQ DEVELOPERS\n1.0.0\n"));
    }

    @Test
    public void guideStepsLeftAndRightThroughItsEntries() throws Exception
    {
        Midlet.toMainMenu();
        Midlet.choose(3);
        Midlet.choose(1);
        Object scene = Midlet.scene();
        int[] texts = (int[]) Midlet.get(scene, "guideTexts");
        Midlet.key(Midlet.RIGHT);
        assertEquals(1, Midlet.get(scene, "state"));
        assertEquals(texts[1], ((int[]) Midlet.get(scene, "colors"))[4]);
        Midlet.paint();
        // From state 1, two LEFT presses go past the first entry to the last, so stepping wraps
        // around. colors[4] follows the guide text of the entry shown.
        Midlet.key(Midlet.LEFT);
        Midlet.key(Midlet.LEFT);
        assertEquals(texts.length - 1, Midlet.get(scene, "state"));
        assertEquals(texts[texts.length - 1], ((int[]) Midlet.get(scene, "colors"))[4]);
        Midlet.paint();
    }
}
