import com.nokia.mid.sound.Sound;

public final class GameCanvas {
    private Animation[] layers;
    private Board board;

    public static int defaultSize = 64;

    protected int kind;
    protected int lane;
    protected int column;
    protected int cursorY;
    protected boolean active;
    protected int centerX;
    protected int cellRows;
    protected int state;
    protected int mode;
    protected boolean flagged;

    private static int NO_VALUE = -100000;

    static int identity(int value) {
        return value;
    }

    // Reads a count and a bit width from the string, then that many values;
    // values above the mask are stored as negatives.
    public static int[] unpackTable(int start, String text) {
        char count = text.charAt(start);
        int pos = start + 1;
        int mask = (1 << text.charAt(pos)) - 1;
        int index = pos + 1;
        int[] values = new int[count];
        for (int k = 0; k < count; k++) {
            int value = text.charAt(index);
            index++;
            if (value > mask) {
                value = mask - value;
            }
            values[k] = value;
        }
        return values;
    }

    private static SpriteSet arrowSprites;
    private static int counter;
    private static Sound[] sounds;

    private static Sound currentSound;

    private static int staticState;

    public int sharedValue;

    int anchorX2;

    private int anchorY2;

    int levelIndex2;

    Animation currentLayer;

    int[] primaryValues;

    int[] secondaryValues;

    int[][] primaryGrid;

    int[][] secondaryGrid;

    int baseValue;

    int limit;

    boolean visible;

    boolean pending;

    int offset;

    int position;

    int speed;

    int timer;

    int target;

    int total;

    int phase;

    short[] frameShorts;

    int[] dataTable;

    int[] levelIndex;

    int[][] grid;

    int[][] emptyLayout;

    byte[] byteBuffer;

    int[] indices;

    static int[] unpackedTable;

    static {
        unpackedTable = unpackTable(74,
                "");
    }

}
