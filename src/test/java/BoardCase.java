import org.junit.BeforeClass;

/** A started MIDlet and one board to test on, with its cells at hand. */
abstract class BoardCase
{
    protected Object board;

    @BeforeClass
    public static void start() throws Exception
    {
        Midlet.start();
    }

    protected Object at(int x, int y) throws Exception
    {
        return Midlet.cell(board, x, y);
    }

    protected int kind(int x, int y) throws Exception
    {
        return Midlet.kind(board, x, y);
    }

    protected void put(int x, int y, int kind) throws Exception
    {
        Midlet.put(board, x, y, kind);
    }
}
