public final class GameCanvas {

    short[] frameShorts;
    int[] dataTable;
    int[] levelIndex;
    int[][] grid;
    int[][] emptyLayout;
    byte[] byteBuffer;
    int[] indices;
    public static int defaultSize = 64;
    protected int cursorY;
    protected int cellRows;
    protected int centerX;
    int[][] activeLayout;
    int[][] tileMap;
    int selectedIndex;
    int easing;
    int alpha;

    public GameCanvas() {
        this.selectedIndex = -1;
        this.activeLayout = null;
        this.tileMap = null;
        this.grid = new int[][]{unpackTable(207, ""), unpackTable(344, ""), unpackTable(284, ""), unpackTable(182, ""), unpackTable(108, ""), unpackTable(368, ""), unpackTable(416, ""), unpackTable(464, ""), unpackTable(448, ""), unpackTable(408, ""), unpackTable(456, ""), unpackTable(424, ""), unpackTable(352, ""), unpackTable(194, ""), unpackTable(376, ""), unpackTable(226, ""), unpackTable(244, ""), unpackTable(306, ""), unpackTable(139, ""), unpackTable(440, ""), unpackTable(119, ""), unpackTable(400, ""), unpackTable(266, ""), unpackTable(258, ""), unpackTable(298, ""), unpackTable(360, ""), unpackTable(384, ""), unpackTable(100, ""), unpackTable(392, ""), unpackTable(432, ""), unpackTable(352, ""), unpackTable(92, "")};
        this.emptyLayout = new int[][]{};
        this.cursorY = 10;
        this.byteBuffer = new byte[]{};
        this.indices = unpackTable(49, "");
        this.frameShorts = new short[]{};
        this.easing = -1;
        this.dataTable = unpackTable(0, "");
        this.levelIndex = unpackTable(31, "");
        unpackTable(61, "");
        this.cellRows = GameCore.screenHeight / 40;
        this.centerX = GameCore.screenWidth >> 1;
        this.alpha = -1;
        this.activeLayout = this.grid;
        this.tileMap = this.emptyLayout;
    }

}
