import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Models one piece on a board of offset rows: its kind, its pixel position and timed movement, and
 * how it reacts when the board acts on it, plus static helpers for sound and for arrow and logo
 * images. startMove, called directly or through moveTo and stepToward, stores the start, the
 * target and the timing, and update then moves the piece from the game clock each frame through
 * states 4, 2, 3 and 1. interact applies a kind's effect for a given context by calling back into
 * Board and its game, and setType keeps the piece's animations matched to its kind. Some fields
 * also hold cached text height and scroll offset for label drawing, so they overlap with movement
 * state.
 */
/*
 * Paints overlays for one board piece and builds full-screen menu and information panels. Board
 * overlays sit at board.snapToColumn(column) and cursorY, each shifted by board.scrollX and
 * board.scrollY. paintAim draws a three-frame trail behind a moving piece, paintMarkers draws
 * currentLayer plus edge copies or neighbour sub-tiles, and paintBadges draws the fire and select
 * buttons above them. paintPanel reads a descriptor from colors and a panel type from anchorX,
 * draws a fixed layout for some types, and otherwise lists string rows, scrolling when they don't
 * fit. Board, colors, cellCodes and the Game statics must be set before any paint call.
 */
/*
 * Runs the menu screens: each frame handleInput reads keys, moves the focus and the column and row
 * cursors, then turns activations into command codes for handleCommand. A non-negative code
 * switches to that screen, copying its header and entry list from activeLayout and its per-entry
 * commands from tileMap. A negative code performs an action and often re-enters handleCommand with
 * a screen index. drawLabel renders one entry per call. updateSlot fills the selection state that
 * command -19 later applies, so on screen 20 it must run before -19.
 */
/**
 * Draws a piece's aim trail, its markers and badges on the board, and the full-screen
 * menu and information panels.
 */
public final class GameCanvas {
    /**
     * Six extra animations, filled only when the kind is set to 25.
     */
    private Animation[] layers;
    private Board board;

    /**
     * Divisor applied to the position passed to playSound; the remainder is the sound's priority
     * value.
     */
    public static int defaultSize = 64;

    /**
     * Piece type: 0 is empty, 1 to 6 are ordinary movable pieces and 32 is ignored by interact;
     * other values choose special behaviour in interact and update.
     */
    /**
     * Picks which markers are painted: 24 is drawn by paintBadges instead of paintMarkers, 32 adds
     * edge copies and 25 adds neighbour sub-tiles.
     */
    /**
     * The row cursor of the screen shown before the last switch; screen 20 restores mode from it.
     */
    protected int kind;
    /**
     * Grid cell of the piece, or -100 in both lane and cellRows while it is not resting on a cell.
     */
    /**
     * Board lane of the piece, used for the edge and neighbour checks in paintMarkers.
     */
    protected int lane;
    /**
     * Current pixel position: column is x and cursorY is y.
     */
    protected int column;
    protected int cursorY;
    /**
     * While set, the column and row keys are ignored, and switching screens keeps state and
     * itemCount instead of zeroing them.
     */
    protected boolean active;
    /**
     * Game time at which the current move ends.
     */
    protected int centerX;
    /**
     * Board row for the neighbour checks in paintMarkers; paintPanel also uses it as the title's y
     * position and to place the title divider.
     */
    protected int cellRows;
    /**
     * Movement state: 4 just started, 2 moving, 3 arrived this step, 1 idle.
     */
    /**
     * paintAim draws only when this is 2; in paintPanel it indexes guideKinds and marks the
     * highlighted piece slot.
     */
    protected int state;
    /**
     * Pivot x of a two-part move; drawLabel also reads it as the scroll offset.
     */
    protected int mode;
    protected boolean flagged;

    /**
     * Written into the per-step anchor fields whenever a move starts, until update fills them in.
     */
    private static int NO_VALUE = -100000;

    // The packed tables: screen layouts, the bubble guide, the shop texts and the hex directions
    // (tools/resources.py holds their plain design).
    static final String TABLES = "\u0010\u000c\u006a\u006b\u006c\u006d\u006e\u006f\u0070\u0071\u0072\u0073\u0074\u0075\u0076\u0077\u0078\u0079\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0010\u000c\u0002\u0001\u0007\n\u000c\r\u0008\u0009\u000f\u0018\u0010\u000b\u000e\u0011\u0012\u0019\n\u000c\u004d\u004e\u004f\u0050\u0051\u0052\u0053\u0054\u0055\u0056\u0000\u000c\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0010\u000c\u1000\u1000\u1000\u0001\u1000\u0000\u0001\u0000\u0000\u1000\u0000\u0001\u0001\u1000\u0001\u0001\u0006\u000c\u0002\u0036\u1000\u003e\u1000\u0004\u0006\u000c\u0000\u0033\u0007\u0015\u1000\u0000\u0008\u000c\u1004\u0005\u1000\u0006\u1000\u0000\u000b\u000e\u0000\u0006\u000c\u100e\u1000\u0035\u1000\u1000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0010\u000c\u0011\u0005\u0007\u000f\u1000\u0000\u0019\u0019\u0019\u0019\u0019\u0019\u0019\u0019\u0019\u0019\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\n\u000c\u1006\u0005\u1000\u0006\u1000\u0000\u000b\r\u0000\u000e\u0006\u000c\u0000\u0036\u1000\u1000\u1000\u0000\u0000\u0000\u0000\u0000\u0000\u000b\u000c\u0005\u0005\u1000\u1000\u1000\u0004\u000c\u0015\u0000\u0059\u0001\u0000\u0000\u0000\u0000\u0000\u0000\u0009\u000c\u0000\u0005\u0007\u000c\u1000\u0000\u000f\u0018\u0010\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u000c\u000c\u000f\u0005\u0007\u0018\u1000\u0000\u0021\"\u0023\u0024\u0025\u0026\u0006\u000c\u0014\u0036\u1000\u003a\u0037\u0000\u0010\u000c\u000f\u0005\u0007\u0010\u1000\u0000\u005a\u005b\\\u005d\u005e\u005f\u0060\u0061\u0062\u0063\u000b\u000c\u0000\u0005\u0007\u0059\u1000\u0000\u0014\u0016\u001f\u002e\u003e\u0000\u0006\u000c\u0014\u0036\u1000\u003a\u003d\u0000\u0010\u000c\u000f\u0005\u0007\u0011\u1000\u0000\u0013\u0013\u0013\u0013\u0013\u0013\u0013\u0013\u0013\u0013\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0006\u000c\u0000\u0005\u0007\u0000\u1000\u0000\u0006\u000c\u0000\u0036\u1000\u1000\u1000\u0000\u0006\u000c\u0001\u0009\n\u0043\u0031\u0100\u0006\u000c\u0000\u0009\n\u1000\u002f\u0100\u0006\u000c\u0000\u0036\u1000\u1000\u1000\u0000\u0006\u000c\u001b\u0009\n\u0015\u0032\u0100\u0006\u000c\u0000\u0036\u1000\u1000\u1000\u0000\u0006\u000c\u0014\u0036\u0007\u1000\u1000\u0000\u0006\u000c\u0002\u0036\u1000\u002e\u0069\u0000\u0006\u000c\u0002\u0036\u1000\u0014\u003f\u0000\u0006\u000c\u1017\u0009\n\u1000\u0030\u0100\u0006\u000c\u101f\u0036\u1000\u1000\u0034\u0000\u0006\u000c\u1018\u0036\u1000\u001a\u1000\u0000\u0006\u000c\u0002\u0036\u0007\u0016\u006a\u0000\u0006\u000c\u0000\u0036\u1000\u1000\u1000\u0000\u0006\u000c\u0002\u0036\u1000\u001f\u0027\u0002";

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
    /**
     * Number of sound slots made by loadSounds.
     */
    private static int soundCount;
    private static Sound[] sounds;

    private static Sound currentSound;

    private static int staticState;

    public int sharedValue;

    /**
     * Column x snapped from the position at the start of each movement step; anchorY2 is the
     * matching y, and lastEvent and prevAnchorY copy them.
     */
    int anchorX2;

    /**
     * Number of rows in the panel list; 0 means no list is drawn.
     */
    /**
     * Number of entries on the current screen, which is the layout length minus the six header
     * values.
     */
    private int anchorY2;

    int groupIndex;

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

    /**
     * Indexed by alpha; updateSlot copies the chosen entry into anchorY.
     */
    short[] shopPrices;

    int[] guideTexts;

    int[] guideKinds;

    /**
     * Per screen, a header of six values followed by one text id per entry.
     */
    int[][] screenLayouts;

    /**
     * Per screen, the command run for each entry.
     */
    int[][] screenCommands;

    byte[] shopKinds;

    int[] shopTexts;

    static int[] neighbourOffsets;

    static {
        neighbourOffsets = unpackTable(74,
                TABLES);
    }


    int[][] activeLayout;

    int[][] tileMap;

    /**
     * Start time of the current move; drawLabel also stores its measured text height here.
     */
    int selectedIndex;

    /**
     * Number of times update squares the progress, which makes the move start slowly.
     */
    int easing;

    /**
     * Hit counter used by active pieces in interact; reset to 0 on every change of active state.
     */
    /**
     * Selected slot index for panel types 20 and 21.
     */
    int alpha;

    /**
     * Priority value of the sound last started; playSound treats a smaller value as more
     * important.
     */
    private static int lastSoundPos;

    /**
     * Earlier x of the piece for the trail; equal to NO_VALUE when there is no earlier position.
     */
    int lastEvent;

    /**
     * paintAim uses it as the earlier y for the trail direction; paintPanel uses it as the
     * selected row when the list scrolls.
     */
    /**
     * Index of the focused entry, kept between 0 and anchorY2 - 1 by handleInput.
     */
    int prevAnchorY;

    /**
     * Label settings: index 4 is the text id passed to getText, and bit 2 of index 5 turns
     * wrapping off.
     */
    /**
     * Panel descriptor: index 1 asks for an overlay, 3 is a title string id or -1, 4 is a header
     * flag (-1 for none), 5 holds style values, and from index 6 on each entry is the string id of
     * one list row.
     */
    /**
     * The current screen's layout. Index 0 is the back command, 1 and 2 are message ids, 4 is passed
     * on to drawLabel when not -1, 5 holds flag bits and 6 onward hold the entry texts.
     */
    int[] colors;

    /**
     * Per-row codes; on blocked rows, -50 and -52 append an extra string to the row text.
     */
    /**
     * The command run for each entry, indexed like the focus prevAnchorY.
     */
    int[] cellCodes;

    /**
     * itemCount and flags hold the x and y where the current move began.
     */
    int itemCount;

    /**
     * Bit 1 marks a grid pick and bit 2 a slot pick; bit 8 (an empty slot) and bit 16 (grid index
     * not below cursorY) both stop -20 from opening screen 21.
     */
    int flags;

    boolean hasPivot;

    /**
     * True while a pivot move is still in its first half.
     */
    boolean finished;

    /**
     * Pivot y of a two-part move; drawLabel also uses it to remember which anchorX its cached
     * height belongs to.
     */
    int cachedTargetX;

    /**
     * Target position of the current move.
     */
    /**
     * Panel type that selects the layout in paintPanel; it is also passed to drawLabel for rows
     * that are not blocked.
     */
    /**
     * Index of the screen currently shown.
     */
    int anchorX;

    int anchorY;

    private static int soundIndex;

    /**
     * Text mode read by GameCore.getText; no negative text id names a text in this game.
     */
    static int textMode;

    static int mapTextIndex(int i) {
        return -999;
    }

    public GameCanvas() {
        this.selectedIndex = -1;
        this.activeLayout = null;
        this.tileMap = null;
        this.screenLayouts = new int[][]{unpackTable(207, TABLES), unpackTable(344, TABLES), unpackTable(284, TABLES), unpackTable(182, TABLES), unpackTable(108, TABLES), unpackTable(368, TABLES), unpackTable(416, TABLES), unpackTable(464, TABLES), unpackTable(448, TABLES), unpackTable(408, TABLES), unpackTable(456, TABLES), unpackTable(424, TABLES), unpackTable(352, TABLES), unpackTable(194, TABLES), unpackTable(376, TABLES), unpackTable(226, TABLES), unpackTable(244, TABLES), unpackTable(306, TABLES), unpackTable(139, TABLES), unpackTable(440, TABLES), unpackTable(119, TABLES), unpackTable(400, TABLES), unpackTable(266, TABLES), unpackTable(258, TABLES), unpackTable(298, TABLES), unpackTable(360, TABLES), unpackTable(384, TABLES), unpackTable(100, TABLES), unpackTable(392, TABLES), unpackTable(432, TABLES), unpackTable(352, TABLES), unpackTable(92, TABLES)};
        this.screenCommands = new int[][]{{15, 27, 1, 2, 5}, {0}, {6, 8, 7, 9, 31}, {-7, -6, 1, -26}, {-5, -8}, {-3}, {2}, {2}, {2}, {2}, {0}, {-9}, {0}, {0}, {0}, {17, 16, 22}, {-16, -16, -16, -16, -16, -16}, {-18, -18, -18, -18, -18, -18, -18, -18, -18, -18}, {-17, -17, -17, -17, -17, -17, -17, -17, -17, -17}, {-25}, {-20}, {-19}, {-23, -23, -23, -23, -23, -23, -23, -23, -23, -23}, {20}, {20}, {-21}, {-22}, {26}, {0}, {-27}, {0}, {2}};
        this.cursorY = 10;
        this.shopKinds = new byte[]{24, 15, 9, 17, 16, 11, 12, 14, 8, 13};
        this.shopTexts = unpackTable(49, TABLES);
        this.shopPrices = new short[]{300, 400, 400, 600, 500, 500, 700, 800, 1000, 900};
        this.easing = -1;
        this.guideTexts = unpackTable(0, TABLES);
        this.guideKinds = unpackTable(31, TABLES);
        unpackTable(61, TABLES);
        this.cellRows = GameCore.screenHeight / 40;
        this.centerX = GameCore.screenWidth >> 1;
        this.alpha = -1;
        this.activeLayout = this.screenLayouts;
        this.tileMap = this.screenCommands;
    }


    /**
     * Starts a timed move to the pixel position of a cell, which Board works out from the cell's
     * column and row.
     */
    public final void moveTo(int targetX, int targetY, int duration) {
        this.lane = targetX;
        this.cellRows = targetY;
        startMove(this.board.columnX(targetX, targetY), this.board.rowY(targetY), duration);
    }

    /**
     * Places the piece on a cell at once; setPosition marks the piece as off the grid, so the cell
     * coordinates must be stored after that call, not before.
     */
    public final void placeAtCell(int targetLane, int targetRow) {
        setPosition(this.board.columnX(targetLane, targetRow), this.board.rowY(targetRow));
        this.lane = targetLane;
        this.cellRows = targetRow;
    }

    /**
     * Jumps to a pixel position and marks the piece as not on any cell by writing -100 to both
     * cell fields.
     */
    public final void setPosition(int x, int y) {
        this.lane = -100;
        this.cellRows = -100;
        this.column = x;
        this.cursorY = y;
    }

    /**
     * Records where the move starts and ends and its start and end times, then sets state 4 so the
     * next update begins moving. duration must not be zero, because update divides by the gap
     * between the two times; for example a start at time 1000 with duration 200 ends at 1200.
     */
    public final void startMove(int targetX, int targetY, int duration) {
        this.itemCount = this.column;
        this.flags = this.cursorY;
        this.anchorX = targetX;
        this.anchorY = targetY;
        this.selectedIndex = GameCore.getGameTime();
        this.centerX = this.selectedIndex + duration;
        this.state = 4;
        this.anchorX2 = NO_VALUE;
        this.anchorY2 = NO_VALUE;
        this.lastEvent = NO_VALUE;
        this.prevAnchorY = NO_VALUE;
        this.lane = -100;
        this.cellRows = -100;
    }

    /**
     * Makes moves pass through this point: update covers the first half of the progress from start
     * to pivot and the second half from pivot to target.
     */
    public final void setPivot(int pivotX, int pivotY) {
        this.hasPivot = true;
        this.mode = pivotX;
        this.cachedTargetX = pivotY;
    }

    private boolean isBlockedAt(int idx) {
        int code = this.cellCodes[idx];
        return code == -50 || code == -52;
    }

    /**
     * Drops the label settings and the shared images; loadResources checks for null, so a later
     * call reloads them.
     */
    public void release() {
        this.colors = null;
        GameCore.image = null;
        arrowSprites = null;
    }

    /**
     * Changing the active state also restarts the hit counter that interact uses.
     */
    public final void setActive(boolean isActive) {
        this.alpha = 0;
        this.active = isActive;
    }

    /**
     * Empties the piece: kind 0 has no animation, and active and flagged are cleared.
     */
    public final void reset() {
        this.alpha = 0;
        setType(0);
        this.active = false;
        this.flagged = false;
    }

    /**
     * Stops the playing sound, ignoring any error from the device, and always forgets it, so the
     * next playSound has no priority to beat.
     */
    public static void stopSound() {
        try {
            if (null != currentSound) {
                currentSound.stop();
            }
        } catch (Throwable th) {
        }
        currentSound = null;
    }

    /**
     * Loads the arrow tiles and the logo only when they are not already loaded, so repeated calls
     * do no work; tiles 1 and 2 of the arrow set are the ones drawArrows paints.
     */
    public static void loadResources() {
        if (arrowSprites == null) {
            Image image = GameCore.loadImage("arrows.png");
            DataInputStream dis = GameCore.openResource("arrows.dat");
            arrowSprites = new SpriteSet();
            arrowSprites.setImage(0, image);
            arrowSprites.readTiles(dis);
            arrowSprites.shift(0, 0);
            arrowSprites.setOffsetsEnabled(false);
        }
        if (GameCore.image == null) {
            GameCore.image = GameCore.loadImage("logo.png");
        }
    }

    /**
     * Only this piece's movability is checked; because the kinds must be equal, the other piece is
     * then movable too.
     */
    public final boolean canMergeWith(GameCanvas other) {
        return isMovable() && !this.active && this.kind == other.kind;
    }

    public final boolean isMovable() {
        return this.kind >= 1 && this.kind <= 6;
    }

    /**
     * Copies the kind through setType so the animations match it, plus the active flag and both
     * positions; movement state, alpha and flagged keep their old values.
     */
    public final void copyFrom(GameCanvas src) {
        setType(src.kind);
        this.active = src.active;
        this.column = src.column;
        this.cursorY = src.cursorY;
        this.lane = src.lane;
        this.cellRows = src.cellRows;
    }

    /**
     * Starts a move whose duration grows with the value scaleVector returns for the offset and
     * shrinks as steps grows; for example a value of 3 with steps 1000 gives 3 * 5000 / 1000 = 15.
     * A value of 0 starts no move, and steps must not be zero.
     */
    public final void stepToward(int targetX, int targetY, int steps) {
        int[] delta = {this.column - targetX, this.cursorY - targetY};
        int d = GameCore.scaleVector(delta);
        if (d != 0) {
            startMove(targetX, targetY, (d * 5000) / steps);
        }
    }

    /**
     * New pieces start off the grid until they are placed.
     */
    public GameCanvas(Board board2) {
        this.lane = -100;
        this.cellRows = -100;
        this.board = board2;
    }

    public final void setEasing(int speed) {
        // Negative values are clamped to 0, which gives linear movement.
        if (speed < 0) {
            speed = 0;
        }
        this.easing = speed;
    }

    private void drawSubTile(Graphics g, int x, int y, int index) {
        Animation anim = this.layers[(index - 25) - 1];
        anim.setPosition(x, y);
        anim.paint(g);
    }

    /**
     * Takes the animation for the kind from board.buttons, which is indexed from kind 1, so kind 7
     * uses buttons[6]; kind 0 gets none. Kind 25 also takes buttons[25] to buttons[30] as its six
     * layers, and these stay in place if the kind changes later.
     */
    public final void setType(int type) {
        this.kind = type;
        this.currentLayer = null;
        if (this.kind != 0) {
            this.currentLayer = this.board.buttons[this.kind - 1];
        }
        if (type == 25) {
            this.layers = new Animation[6];
            for (int i = 0; i < 6; i++) {
                this.layers[i] = this.board.buttons[25 + i];
            }
        }
    }

    /**
     * Paints arrow tile 1 at topY and tile 2 at bottomY, skipping either one when it is -1,
     * centred on centerX, or on the middle of the screen when centerX is -1. Nothing is drawn
     * until loadResources has run.
     */
    private static void drawArrows(Graphics g, int topY, int bottomY, int centerX) {
        if (arrowSprites != null) {
            if (centerX == -1) {
                centerX = GameCore.screenWidth >> 1;
            }
            // Both arrows use the x that centres tile 1.
            int x = centerX - (arrowSprites.getTileWidth(1) >> 1);
            if (topY != -1) {
                arrowSprites.paint(g, 1, x, topY, false);
            }
            if (bottomY != -1) {
                arrowSprites.paint(g, 2, x, bottomY, false);
            }
        }
    }

    /**
     * Builds one sound slot per name; a null name or resource data that cannot be read leaves that
     * slot null, and playSound treats a null slot as silence.
     */
    public static void loadSounds(String[] sndNames) {
        soundCount = sndNames.length;
        sounds = new Sound[soundCount];
        for (int i = 0; i < soundCount; i++) {
            if (sndNames[i] != null) {
                byte[] data = GameCore.readResourceBytes(sndNames[i]);
                if (data != null) {
                    sounds[i] = new Sound(data, 1);
                }
            }
        }
    }

    /**
     * Plays sound i only while GameCore.inputLocked is set and the slot holds a sound. A new sound
     * replaces the current one unless its priority value is larger and the current one is still
     * playing.
     */
    protected static void playSound(int i, int posX, boolean once) {
        boolean canPlay = true;
        // For example, with lastSoundPos 3, posX 70 gives 70 % 64 = 6 and is blocked while the old
        // sound plays, while posX 65 gives 1 and replaces it; a negative posX gives a negative
        // remainder in Java and so always wins.
        int d = posX % defaultSize;
        if (!GameCore.inputLocked) {
            canPlay = false;
        }
        if (canPlay) {
            Sound snd = sounds[i];
            if (snd != null) {
                canPlay = true;
            } else {
                canPlay = false;
            }
            // a lower-priority sound does not interrupt one that is still playing
            if (d > lastSoundPos && currentSound != null && 0 == currentSound.getState()) {
                canPlay = false;
            }
            if (canPlay) {
                // The old sound is stopped first, so only one sound plays at a time.
                if (currentSound != null) {
                    currentSound.stop();
                    currentSound = null;
                }
                currentSound = snd;
                int loopCount = 1;
                // once selects loop count 0; otherwise 1 is passed to Sound.play.
                if (once) {
                    loopCount = 0;
                }
                currentSound.play(loopCount);
                lastSoundPos = d;
            }
        }
    }

    /**
     * Applies this piece's reaction when the board acts on the cell at column2, row in the given
     * context, and returns false when a hit stops the action there. Kind 32 never reacts. Context
     * 6 lets kinds 10 and 13 spread, and context 4 moves multi-hit and active pieces on by one
     * stage. Every context except 4 and 6 fires the one-shot specials, and contexts 3 and 1 first
     * run their own cases. Each check reads the current kind, so a piece emptied by an earlier
     * branch matches no later one.
     */
    public final boolean interact(int column2, int row, int context) {
        boolean res = true;
        if (this.kind != 32) {
            if (context != 6) {
                if (context == 3) {
                    if (isMovable()) {
                        // The six neighbours on this offset grid are the cells above, below, left
                        // and right, plus one diagonal pair above and below. The non-short-circuit
                        // & makes sure every neighbour gets its tryCellAction call even after one
                        // returns false; any false empties this piece.
                        boolean survived = this.board.tryCellAction(column2, row - 1, 4)
                                & this.board.tryCellAction(column2 - 1, row, 4)
                                & this.board.tryCellAction(column2 + 1, row, 4)
                                & this.board.tryCellAction(column2, row + 1, 4);
                        int sideColumn;
                        // Rows that are not alternate take the extra diagonals on the left, and
                        // alternate rows take them on the right.
                        if (!this.board.isAlternateRow(row)) {
                            survived = survived & this.board.tryCellAction(column2 - 1, row - 1, 4);
                            sideColumn = column2 - 1;
                        } else {
                            survived = survived & this.board.tryCellAction(column2 + 1, row - 1, 4);
                            sideColumn = column2 + 1;
                        }
                        res = survived & this.board.tryCellAction(sideColumn, row + 1, 4);
                        if (!res) {
                            reset();
                        }
                    }
                    if (this.kind == 16) {
                        // Emptying this piece first means it is already kind 0 while its six
                        // neighbours are triggered.
                        reset();
                        this.board.triggerCell(column2, row - 1);
                        this.board.triggerCell(column2 - 1, row);
                        this.board.triggerCell(column2 + 1, row);
                        this.board.triggerCell(column2, row + 1);
                        int sideColumn;
                        if (this.board.isAlternateRow(row)) {
                            this.board.triggerCell(column2 + 1, row - 1);
                            sideColumn = column2 + 1;
                        } else {
                            sideColumn = column2 - 1;
                            this.board.triggerCell(column2 - 1, row - 1);
                        }
                        this.board.triggerCell(sideColumn, row + 1);
                        // The bonus fires only in game kind 2, once bonusReady is set and
                        // remaining is 0.
                        if (this.board.game.mode == 2 && this.board.game.gaugeFull && this.board.totalCount == 0) {
                            this.board.game.specialNext = true;
                        }
                    }
                    if (this.kind == 13) {
                        // Setting board.active arms the context 4 branch below: while
                        // board.lastType is 13, the first movable piece that reaches it turns into
                        // kind 13 and clears the flag, so each arming converts at most one piece.
                        this.board.active = true;
                        this.board.tryCellAction(column2, row - 1, 4);
                        this.board.tryCellAction(column2 - 1, row, 4);
                        this.board.tryCellAction(column2 + 1, row, 4);
                        this.board.tryCellAction(column2, row + 1, 4);
                        if (this.board.isAlternateRow(row)) {
                            this.board.tryCellAction(column2 + 1, row - 1, 4);
                            this.board.tryCellAction(column2 + 1, row + 1, 4);
                        } else {
                            this.board.tryCellAction(column2 - 1, row - 1, 4);
                            this.board.tryCellAction(column2 - 1, row + 1, 4);
                        }
                        reset();
                    }
                    if (this.kind == 14) {
                        GameCore.spawnParticle(0, this.column, this.cursorY);
                        reset();
                        this.board.addBonusTime();
                    }
                }
                if (context == 1) {
                    if (this.kind == 10) {
                        reset();
                    }
                    if (this.kind == 13) {
                        GameCore.spawnParticle(2, this.column, this.cursorY);
                        this.board.game.addBonus(10);
                        reset();
                    }
                    if (this.kind == 14) {
                        GameCore.spawnParticle(0, this.column, this.cursorY);
                        reset();
                        this.board.addBonusTime();
                    }
                }
                if (context == 4) {
                    // Kinds 18 to 20 and 21 to 23 move one stage per hit, for example 18 becomes
                    // 19, then 20, then empty; reaching empty from 20 also costs 10 through spend.
                    // Each hit returns false.
                    if (this.kind == 18 || this.kind == 19 || this.kind == 20) {
                        if (this.kind == 20) {
                            reset();
                            GameCore.spawnParticle(2, this.column, this.cursorY);
                            this.board.game.addBonus(10);
                        } else {
                            setType(this.kind + 1);
                        }
                        res = false;
                    }
                    if (this.kind == 21 || this.kind == 22 || this.kind == 23) {
                        if (this.kind == 23) {
                            reset();
                        } else {
                            setType(this.kind + 1);
                        }
                        res = false;
                    }
                    // An active piece counts hits in alpha: if its kind differs from
                    // board.lastType it becomes kind 7 and inactive on the third hit (alpha 0, 1,
                    // 2, then it converts), and at once if its kind equals board.lastType.
                    if (this.active) {
                        if (this.kind != this.board.lastType && this.alpha != 2) {
                            this.alpha++;
                        } else {
                            setType(7);
                            setActive(false);
                        }
                        res = false;
                    }
                    if (this.board.active && this.board.lastType == 13) {
                        if (isMovable()) {
                            setType(13);
                            this.board.active = false;
                            return false;
                        }
                    }
                } else {
                    // Reached for every context except 4, including 3 and 1 after their own cases.
                    // Kind 15 explodes its whole row and kind 9 its whole column, both with code
                    // 5.
                    if (this.kind == 15) {
                        reset();
                        for (int col = 0; col < this.board.columns; col++) {
                            this.board.explodeAt(col, row, 5);
                        }
                    }
                    if (this.kind == 9) {
                        reset();
                        for (int r = 0; r < this.board.rows; r++) {
                            this.board.explodeAt(column2, r, 5);
                        }
                    }
                    if (this.kind == 24) {
                        reset();
                        // With context 5 a kind 24 piece only empties itself; otherwise it also
                        // explodes its six neighbours with code 2.
                        if (context != 5) {
                            this.board.explodeAt(column2, row - 1, 2);
                            this.board.explodeAt(column2 - 1, row, 2);
                            this.board.explodeAt(column2 + 1, row, 2);
                            this.board.explodeAt(column2, row + 1, 2);
                            int sideColumn;
                            if (this.board.isAlternateRow(row)) {
                                this.board.explodeAt(column2 + 1, row - 1, 2);
                                sideColumn = column2 + 1;
                            } else {
                                sideColumn = column2 - 1;
                                this.board.explodeAt(column2 - 1, row - 1, 2);
                            }
                            this.board.explodeAt(sideColumn, row + 1, 2);
                        }
                    }
                    // Kind 11 drops pieces starting from the row above, clamped to row 0, or from
                    // this row when the row above begins with a kind 32 cell. It then moves upward
                    // for up to three passes and stops at a row whose first cell is kind 32.
                    if (this.kind == 11) {
                        reset();
                        int row2 = row - 1;
                        if (row2 < 0) {
                            row2 = 0;
                        }
                        if (this.board.cellAt(0, row2).kind == 32) {
                            row2++;
                        }
                        // drops pieces from up to three rows, fewer the further up
                        int safety = 0;
                        while (safety < 3) {
                            GameCanvas first = this.board.cellAt(0, row2);
                            if (first != null && first.kind == 32) {
                                break;
                            }
                            if (row2 >= 0 && row2 < this.board.rows) {
                                int availability = this.board.countInRow(row2);
                                if (availability == 0) {
                                    safety++;
                                    row2--;
                                    continue;
                                }
                                // The chance falls by 20 with each pass. For example, with 10
                                // pieces in the row, pass 0 gives 90 - 0 - 20 / 100 = 90 and 10 *
                                // 90 / 100 = 9 charges, pass 1 gives 70 and 7, and pass 2 gives 50
                                // and 5. At least one charge is always allowed.
                                int luckChance = 90 - safety * 20 - 2 * availability / 100;
                                int charges = availability * luckChance / 100;
                                if (charges == 0) {
                                    charges = 1;
                                }
                                int dropped = 0;
                                // Each column is tried once with chance luckChance; empty cells
                                // are skipped, and the row stops as soon as charges pieces have
                                // dropped.
                                for (int col2 = 0; col2 < this.board.columns; col2++) {
                                    if (GameCore.randomInt(100) < luckChance) {
                                        GameCanvas cell = this.board.cellAt(col2, row2);
                                        if (cell.kind != 0) {
                                            dropped++;
                                            this.board.dropPiece(cell);
                                            if (dropped >= charges) {
                                                break;
                                            }
                                        }
                                    }
                                }
                                // If luck dropped nothing, one cell is picked at random from
                                // columns 0 to 9, retrying until a non-empty one comes up, and
                                // that cell is dropped.
                                while (dropped < 1 && availability != 0) {
                                    GameCanvas cell;
                                    do {
                                        cell = this.board.cellAt(GameCore.randomInt(10), row2);
                                    } while (cell.kind == 0);
                                    dropped++;
                                    availability--;
                                    this.board.dropPiece(cell);
                                }
                            }
                            safety++;
                            row2--;
                        }
                    }
                    // Kind 12 removes every kind 10 piece on the board.
                    if (this.kind == 12) {
                        reset();
                        this.board.clearType(10);
                    }
                    // Kind 8 awards 10000 points.
                    if (this.kind == 8) {
                        GameCore.spawnParticle(0, this.column, this.cursorY);
                        this.board.game.addScore(10000);
                        reset();
                    }
                }
                return res;
            }
            // Context 6: kinds 10 and 13 may copy themselves onto a neighbour. sameKindCount
            // counts pieces of this kind on the board, and max is sameKindCount / 3 clamped to the
            // range 1 to 3.
            if (this.kind == 10 || this.kind == 13) {
                int length = this.board.cells.length;
                int sameKindCount = 0;
                for (int i = 0; i < length; i++) {
                    if (this.board.cells[i].kind == this.kind) {
                        sameKindCount++;
                    }
                }
                int max = sameKindCount / 3;
                if (max < 1) {
                    max = 1;
                }
                if (max > 3) {
                    max = 3;
                }
                // the more pieces of this kind exist, the less likely one spreads
                if ((max * 256) / sameKindCount > GameCore.randomInt(256)) {
                    int dir = GameCore.randomInt(6);
                    boolean spread = false;
                    int maxIterations = 6;
                    int offset = 0;
                    // Alternate rows read their offsets two directions further on in
                    // neighbourOffsets, which holds dx, dy pairs.
                    if (this.board.isAlternateRow(row)) {
                        offset = 2;
                    }
                    // Tries at most six directions, starting with the one after the random pick,
                    // and converts the first movable neighbour found; spread is checked before the
                    // count goes down, so the loop ends right after one conversion.
                    while (true) {
                        if (spread) {
                            return true;
                        }
                        if (maxIterations-- <= 0) {
                            break;
                        }
                        dir = (dir + 1) % 6;
                        int nx = column2 + neighbourOffsets[(dir + offset) * 2];
                        int ny = row + neighbourOffsets[((dir + offset) * 2) + 1];
                        GameCanvas cell2 = this.board.cellAt(nx, ny);
                        if (cell2 != null && cell2.isMovable()) {
                            cell2.setType(this.kind);
                            spread = true;
                        }
                    }
                    // The result is true whether or not anything spread.
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Draws the text whose id is colors[4] between 5/20 and 15/20 of the screen height, or only
     * measures it when g is null. A measuring call to drawWrappedText gives the height, which is
     * cached in selectedIndex and keyed by cachedTargetX; it is measured again when anchorX
     * changes or drawHeight is non-zero. Returns the y that drawWrappedText reports, or 0 when
     * getText gives null.
     */
    private synchronized int drawLabel(Graphics g, String text, int drawHeight) {
        boolean shouldWrap;
        if ((this.colors[5] & 2) != 0) {
            shouldWrap = false;
        } else {
            shouldWrap = true;
        }
        int baseY = (GameCore.screenHeight * 5) / 20;
        int maxY = (GameCore.screenHeight * 15) / 20;
        String label = GameCore.getText(this.colors[4]);
        if (label == null) {
            return 0;
        }
        if (this.cachedTargetX != this.anchorX || drawHeight != 0) {
            int measuredHeight = GameCore.drawWrappedText(null, label, 5, 0, 3, GameCore.screenWidth, shouldWrap, 0, 0);
            this.cachedTargetX = this.anchorX;
            this.selectedIndex = measuredHeight;
        }
        int textHeight = this.selectedIndex;
        int truncated;
        // Text taller than the region scrolls by mode and gets arrows, while shorter text is
        // centred. For example, on a 200 pixel screen the region runs from 50 to 150, so a 60
        // pixel text with drawHeight 0 starts at 50 + (100 - 60) / 2 = 70.
        if (textHeight > maxY - baseY) {
            truncated = 1;
        } else {
            truncated = 0;
        }
        int scrollOffset;
        if (truncated != 0) {
            scrollOffset = this.mode;
            // The upper arrow, at 33/40 of the height, appears only once the text has been
            // scrolled.
            if (g != null && scrollOffset != 0) {
                drawArrows(g, (GameCore.screenHeight * 33) / 40, -1, -1);
            }
        } else {
            scrollOffset = 0;
            baseY += (((maxY - baseY) - textHeight) - drawHeight) >> 1;
        }
        int lastDrawnY = GameCore.drawWrappedText(g, label, 5, baseY, 3, GameCore.screenWidth, shouldWrap, scrollOffset, maxY);
        if (g != null) {
            // The lower arrow, at 9/10 of the height, appears while drawWrappedText reports lines
            // still left over.
            if (truncated != 0 && GameCore.wrappedLineCount != 0) {
                drawArrows(g, -1, (GameCore.screenHeight * 9) / 10, -1);
                return lastDrawnY;
            }
        } else {
            // A measuring call stores the line count plus one in lane.
            this.lane = GameCore.wrappedLineCount + 1;
        }
        return lastDrawnY;
    }

    /**
     * Moves the piece one frame along its path from the game clock; call it once per frame after
     * startMove. Progress rate runs from 0 at the start time to 256 at the end time.
     */
    public final void update() {
        switch (this.state) {
            case 4:
                this.state = 2;
                // starts moving in the same step
            case 2: {
                int i = 0;
                int startx = this.column;
                int starty = this.cursorY;
                // Records the snapped position from before this step's movement; kind 17 uses it
                // for its particles.
                this.anchorX2 = this.board.snapToColumn(this.column);
                this.anchorY2 = this.cursorY;
                this.lastEvent = this.anchorX2;
                this.prevAnchorY = this.anchorY2;
                // Example: duration 200 with 50 elapsed gives rate 50 * 256 / 200 = 64, and easing
                // 1 turns that into 64 * 64 / 256 = 16.
                int rate = ((GameCore.getGameTime() - this.selectedIndex) * 256) / (this.centerX - this.selectedIndex);
                while (i < this.easing) {
                    i++;
                    rate = (rate * rate) / 256;
                }
                int xpos;
                int ypos;
                if (this.hasPivot) {
                    // With a pivot, rate 0 to 128 covers start to pivot and rate 128 to 256 covers
                    // pivot to target, each at double speed.
                    this.finished = rate <= 128;
                    if (!this.finished) {
                        // second half: from the pivot to the target, with a small hop
                        xpos = 64 - Math.abs(188 - rate);
                        // The hop is 64 - |188 - rate|, clamped at 0: it is 0 up to rate 124, 64
                        // at rate 188, 32 at rate 220 and 0 again at 252, and it is added to the y
                        // below.
                        if (xpos < 0) {
                            xpos = 0;
                        }
                        this.column = this.mode + (((this.anchorX - this.mode) * (rate - 128)) * 2) / 256;
                        this.cursorY = this.cachedTargetX + (((this.anchorY - this.cachedTargetX) * (rate - 128)) * 2) / 256;
                        ypos = this.cursorY;
                    } else {
                        // In the first half xpos holds the y offset from the start y, not an x
                        // value.
                        this.column = this.itemCount + (((this.mode - this.itemCount) * rate) * 2) / 256;
                        ypos = this.flags;
                        xpos = (((this.cachedTargetX - this.flags) * rate) * 2) / 256;
                    }
                } else {
                    this.column = this.itemCount + (((this.anchorX - this.itemCount) * rate) / 256);
                    ypos = this.flags;
                    xpos = ((this.anchorY - this.flags) * rate) / 256;
                }
                this.cursorY = ypos + xpos;
                // Progress past 256 would overshoot, so the position snaps exactly onto the target
                // and the state becomes 3.
                if (rate >= 256) {
                    this.column = this.anchorX;
                    this.cursorY = this.anchorY;
                    this.state = 3;
                }
                // Kind 17 clears the cells on the path it covered in this step. vec is the step
                // direction after scaleVector, scaled by half a cell, and positions are kept
                // multiplied by 256 so fractional steps add up. The walk runs only while the
                // sampled y is larger than the new y, so only steps toward smaller y clear
                // anything.
                if (this.kind == 17) {
                    int[] vec = {this.column - startx, this.cursorY - starty};
                    // A step with no movement clears nothing and leaves update.
                    if (vec[0] == 0 && vec[1] == 0) {
                        break;
                    }
                    GameCore.scaleVector(vec);
                    int t = starty * 256;
                    vec[0] = vec[0] * (this.board.cellWidth / 2);
                    vec[1] = vec[1] * (this.board.cellHeight / 2);
                    int sx = startx * 256;
                    // clears every piece along the path travelled this step
                    while (t > this.cursorY * 256) {
                        int[] cellPos = this.board.cellFromPoint(sx / 256, t / 256);
                        GameCanvas cb = this.board.cellAt(cellPos[0], cellPos[1]);
                        // Empty and kind 32 cells are passed over; each cleared piece goes to
                        // game.absorb first, and the board is flagged for redraw.
                        if (cb != null && cb.kind != 0 && cb.kind != 32) {
                            this.board.game.onHit(cb);
                            cb.setType(0);
                            this.board.redraw = true;
                            GameCore.spawnParticle(0, this.anchorX2, this.anchorY2);
                        }
                        sx += vec[0];
                        t += vec[1];
                    }
                }
                break;
            }
            // Arrival lasts for exactly one update in state 3 before the piece goes idle in state
            // 1.
            case 3:
                this.state = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Draws three effect frames behind the piece, pointing back toward lastEvent and prevAnchorY.
     * The difference vector goes through GameCore.scaleVector and is then scaled by the width of
     * fieryFrame1 over 512. For example, a scaled vector of (256, 0) with a tile width of 8 gives
     * a 4 px step, so the frames sit at drawX-12, drawX-8 and drawX-4.
     */
    public final void paintAim(Graphics graphics) {
        // Draws only in state 2 when an earlier position exists, and never when hasPivot and
        // finished are both set.
        if (state == 2 && lastEvent != NO_VALUE && (!hasPivot || !finished)) {
            int drawX = board.snapToColumn(column) + board.scrollX;
            int drawY = cursorY + board.scrollY;
            int[] offsets = new int[2];
            offsets[0] = drawX - lastEvent;
            offsets[1] = drawY - prevAnchorY;
            // A zero vector would stack every frame on the piece, and a negative fieryFrame1 means
            // there is no trail frame, so both cases skip drawing.
            if ((offsets[0] != 0 || offsets[1] != 0) && board.fieryFrame1 >= 0) {
                GameCore.scaleVector(offsets);
                SpriteSet effects = GameCore.effectsSprite;
                int scale = effects.getTileWidth(board.fieryFrame1);
                offsets[0] = offsets[0] * scale / 512;
                offsets[1] = offsets[1] * scale / 512;
                // Farthest frame first, so each nearer frame paints over the one behind it.
                effects.paint(graphics, board.fieryFrame3, drawX - 3 * offsets[0], drawY - 3 * offsets[1], false);
                effects.paint(graphics, board.fieryFrame2, drawX - 2 * offsets[0], drawY - 2 * offsets[1], false);
                effects.paint(graphics, board.fieryFrame1, drawX - offsets[0], drawY - offsets[1], false);
            }
        }
    }

    /**
     * Kind 24 is left out here because paintBadges draws its layer above the buttons.
     */
    public final void paintMarkers(Graphics graphics) {
        if (currentLayer != null && kind != 24) {
            int drawX = board.snapToColumn(column) + board.scrollX;
            int drawY = cursorY + board.scrollY;
            currentLayer.setPosition(drawX, drawY);
            currentLayer.paint(graphics);
            // In kind 32, a piece in the first lane gets a second copy one cell width to the left,
            // and one in the last lane gets a copy one cell width to the right; middle lanes get
            // none. The layer keeps that shifted position afterwards.
            if (kind == 32) {
                Animation layer;
                int shiftX;
                if (lane != 0) {
                    if (lane == board.columns - 1) {
                        layer = currentLayer;
                        shiftX = drawX + board.cellWidth;
                        layer.setPosition(shiftX, drawY);
                        currentLayer.paint(graphics);
                    }
                } else {
                    layer = currentLayer;
                    shiftX = drawX - board.cellWidth;
                    layer.setPosition(shiftX, drawY);
                    currentLayer.paint(graphics);
                }
            }
            if (kind == 25) {
                // Which diagonal neighbours apply depends on row parity. For lane 3 on an
                // alternate row, the left and right lanes are 3 and 4; on other rows they are 2
                // and 3.
                boolean alternate = board.isAlternateRow(cellRows);
                int leftLane;
                if (alternate) {
                    leftLane = lane;
                } else {
                    leftLane = lane - 1;
                }
                int rightLane;
                if (!alternate) {
                    rightLane = lane;
                } else {
                    rightLane = lane + 1;
                }
                int upRow = cellRows - 1;
                int downRow = cellRows + 1;
                // Each of the six neighbours (up-left, up-right, down-left, down-right, left,
                // right) that board.isTypeAt reports as not type 0 gets its own sub-tile, ids 26
                // to 31.
                if (!board.isTypeAt(leftLane, upRow, 0)) {
                    drawSubTile(graphics, drawX, drawY, 26);
                }
                if (!board.isTypeAt(rightLane, upRow, 0)) {
                    drawSubTile(graphics, drawX, drawY, 27);
                }
                if (!board.isTypeAt(leftLane, downRow, 0)) {
                    drawSubTile(graphics, drawX, drawY, 30);
                }
                if (!board.isTypeAt(rightLane, downRow, 0)) {
                    drawSubTile(graphics, drawX, drawY, 29);
                }
                if (!board.isTypeAt(lane - 1, cellRows, 0)) {
                    drawSubTile(graphics, drawX, drawY, 31);
                }
                if (!board.isTypeAt(lane + 1, cellRows, 0)) {
                    drawSubTile(graphics, drawX, drawY, 28);
                }
            }
        }
    }

    /**
     * Called after paintMarkers, so the kind-24 layer, then the fire button (when active) and then
     * the select button (when showBadges and flagged) each paint over what came before, all at the
     * piece's screen point.
     */
    public final void paintBadges(Graphics graphics, boolean showBadges) {
        int drawX = board.snapToColumn(column) + board.scrollX;
        int drawY = cursorY + board.scrollY;
        if (kind == 24) {
            currentLayer.setPosition(drawX, drawY);
            currentLayer.paint(graphics);
        }
        if (active) {
            board.fireButton.setPosition(drawX, drawY);
            board.fireButton.paint(graphics);
        }
        if (showBadges && flagged) {
            board.selectButton.setPosition(drawX, drawY);
            board.selectButton.paint(graphics);
        }
    }

    /**
     * Fills the screen, then draws a title divider, an optional image banner or title string, and
     * a layout chosen by anchorX. For list panels it then lays out rows from colors[6..]. The
     * overlay is drawn last so it sits above everything.
     */
    protected void paintPanel(Graphics graphics) {
        int firstRow = 0;
        // Default centre for the list; an image banner moves it below the banner.
        int centerY = GameCore.screenHeight >> 1;
        int bannerY = 1;
        if (colors != null) {
            // Divider y: under the title by default, or 110% of the image height plus 1 with a
            // banner (an image 40 px high gives 45); a -1 title id removes the divider.
            int titleBottom = cellRows * 2 + GameCore.lineHeight;
            if (colors[5] == 4 && GameCore.image != null) {
                titleBottom = GameCore.image.getHeight() * 110 / 100 + 1;
            } else {
                // With no banner, bannerY drops to an eighth of the screen height; for list panels
                // it is recomputed before the rows are drawn.
                bannerY = GameCore.screenHeight / 8;
            }
            if (colors[3] == -1) {
                titleBottom = -1;
            }
            graphics.setColor(4460868);
            graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            graphics.setColor(13412864);
            if (titleBottom != -1) {
                graphics.drawLine(0, titleBottom, GameCore.screenWidth, titleBottom);
            }
            // Starts as the full row count; scrolling turns it into the end index of the visible
            // window.
            int rowCount = anchorY2;
            // Each row gets 5 px of spacing, which is subtracted once from list heights for the
            // last row.
            int rowHeight = GameCore.lineHeight + 5;
            if (colors[5] == 4 && GameCore.image != null) {
                graphics.drawImage(GameCore.image, (GameCore.screenWidth - GameCore.image.getWidth()) / 2, bannerY, 0);
                // For example, on a 320 px screen with a 40 px image, bannerY becomes 41 and
                // centerY becomes 41 + (288-41)/2 = 164.
                bannerY += GameCore.image.getHeight();
                centerY = bannerY + (GameCore.screenHeight * 9 / 10 - bannerY) / 2;
            } else if (colors[3] != -1) {
                GameCore.drawTextAligned(graphics, GameCore.getText(colors[3]), 0, cellRows, 1);
            }
            int panelType = anchorX;
            int needsRows = 1;
            // Type 8 shows a piece preview a sixth of the way down the screen, with sequence
            // guideKinds[state]-1 and currentLayer added when that value is 1. Arrow sprites sit
            // 30% in from each side, and the left one is drawn with the flag set to true.
            if (panelType == 8) {
                int iconY = GameCore.screenHeight / 6;
                GameCore.pieceAnim.setPosition(centerX, iconY);
                GameCore.pieceAnim.selectSequence(guideKinds[state] - 1, -1);
                GameCore.pieceAnim.paint(graphics);
                if (guideKinds[state] == 1) {
                    currentLayer.setPosition(centerX, iconY);
                    currentLayer.paint(graphics);
                }
                int sideMargin = GameCore.screenWidth * 3 / 10;
                if (arrowSprites != null) {
                    if (iconY == -1) {
                        iconY = GameCore.screenHeight >> 1;
                    }
                    int labelY = iconY - (arrowSprites.getTileHeight(0) >> 1);
                    arrowSprites.paint(graphics, 0, sideMargin, labelY, true);
                    arrowSprites.paint(graphics, 0, GameCore.screenWidth - sideMargin - arrowSprites.getTileWidth(0), labelY, false);
                }
            }
            // Type 27 joins three label and value pairs with line breaks. It first passes a null
            // Graphics to drawWrapped and uses the return value as the text height, then draws the
            // text centred vertically.
            if (panelType == 27) {
                String text = new StringBuffer().append(GameCore.getText(25)).append("\n").append(GameCore.statA).append("\n")
                        .append(GameCore.getText(23)).append("\n").append(GameCore.statB).append("\n").append(GameCore.getText(24))
                        .append("\n").append(GameCore.statC).toString();
                int textHeight = GameCore.drawWrappedText(null, text, 5, 0, 3, GameCore.screenWidth, true, 0, 0);
                GameCore.drawWrappedText(graphics, text, 5, GameCore.screenHeight / 2 - textHeight / 2, 3, GameCore.screenWidth, true, 0, 0);
            }
            // Types 31, 19, 20 and 21 keep needsRows at 1, so the row list is skipped. Every other
            // type sets it to 0, which here means the list below is drawn.
            if (panelType != 31) {
                if (panelType != 19) {
                    if (panelType != 20 && panelType != 21) {
                        // The background is painted only outside a game or for type 29, and never
                        // when colors[5] has the 0x200 bit set.
                        if ((!GameCore.inGame || panelType == 29) && (colors[5] & 0x200) == 0) {
                            GameCore.paintBackground(graphics);
                        }
                        needsRows = 0;
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                        // The level number is drawn at the right edge; the returned x, less 5,
                        // places effectAnim beside it.
                        int titleX = GameCore.drawTextAligned(graphics, new StringBuffer().append("").append(GameCore.totalScore).toString(),
                                GameCore.screenWidth, cellRows, 8) - 5;
                        GameCore.effectAnim.setPosition(titleX, cellRows + 2);
                        GameCore.effectAnim.paint(graphics);
                        int headerY = cellRows * 2 + GameCore.lineHeight;
                        int headerH = GameCore.lineHeight * 2;
                        graphics.setColor(7816192);
                        graphics.fillRect(0, headerY, GameCore.screenWidth, headerH);
                        graphics.setColor(11167232);
                        graphics.drawRect(0, headerY, GameCore.screenWidth, headerH);
                        int headerTextY = headerY + GameCore.lineHeight / 2;
                        GameCore.drawTextAligned(graphics, GameCore.getText(58), 0, headerTextY, 1);
                        int gap = GameCore.screenHeight / 16;
                        if (panelType != 20) {
                            if (panelType == 21) {
                                // Type 21 is a detail view of slot alpha. It shows the piece icon
                                // from shopKinds[alpha], the effect icon, the anchorY value and
                                // the description string shopTexts[alpha], with a footer label that
                                // is 59 or 60 depending on flags bit 2.
                                int footerH = GameCore.lineHeight * 2;
                                int footerY = GameCore.screenHeight - footerH - GameCore.lineHeight * 2;
                                int iconIndex = shopKinds[alpha] - 1;
                                graphics.setColor(7816192);
                                graphics.fillRect(0, footerY, GameCore.screenWidth, footerH);
                                int bandY = headerY + headerH;
                                graphics.setColor(11167232);
                                graphics.drawRect(0, footerY, GameCore.screenWidth, footerH);
                                graphics.setColor(4460868);
                                graphics.fillRect(0, bandY, GameCore.screenWidth, footerY - bandY);
                                int titleY = bandY + GameCore.lineHeight / 2;
                                int slotW = GameCore.screenWidth / 10;
                                int iconX = 5 + slotW / 2;
                                int iconRowY = titleY + GameCore.lineHeight / 2;
                                GameCore.pieceAnim.setPosition(iconX, iconRowY);
                                GameCore.pieceAnim.selectSequence(iconIndex, -1);
                                GameCore.pieceAnim.paint(graphics);
                                Animation effect = GameCore.effectAnim;
                                int iconX2 = iconX + slotW;
                                effect.setPosition(iconX2, iconRowY);
                                int valueX = iconX2 + slotW;
                                GameCore.effectAnim.paint(graphics);
                                GameCore.drawText(graphics, new StringBuffer().append("").append(anchorY).toString(), valueX, titleY);
                                int statY = titleY + GameCore.lineHeight * 3 / 2;
                                GameCore.drawWrappedText(graphics, GameCore.getText(shopTexts[alpha]), 5, statY, 3, GameCore.screenWidth, false, 0, 0);
                                int labelIndex = 59;
                                if ((flags & 2) != 0) {
                                    labelIndex = 60;
                                }
                                GameCore.drawTextAligned(graphics, GameCore.getText(labelIndex), GameCore.screenWidth, footerY + GameCore.lineHeight / 2, 1);
                            }
                        } else {
                            // Type 20 is a 2 by 5 grid of ten slots. cursorY is reused here as the
                            // count of revealed slots: an unlockProgress of 12 gives 3, so slots 0
                            // to 2 show pieces and the rest show '?'.
                            int row = 0;
                            cursorY = GameCore.bonusCoins / 5 + 1;
                            // Slots are 5/3 of a piece tile wide, and the leftover width is split
                            // into six gaps. With a 240 px screen and 24 px tiles, slots are 40 px
                            // and gapX is 6; on a 320 px screen gapY is (160-80)/8 = 10, so the
                            // grid band is 110 px.
                            int slotSize = GameCore.pieceSprite.getTileWidth(0) * 5 / 3;
                            int gapX = (GameCore.screenWidth - slotSize * 5) / 6;
                            int gapY = (GameCore.screenHeight / 2 - slotSize * 2) / 8;
                            int blockH = (slotSize + gapY) * 2 + gapY;
                            graphics.setColor(7816192);
                            int bandTop = headerY + headerH + gap;
                            int cellY = bandTop + gapY;
                            graphics.fillRect(0, bandTop, GameCore.screenWidth, blockH);
                            int bandTop2 = bandTop;
                            graphics.setColor(11167232);
                            graphics.drawRect(0, bandTop2, GameCore.screenWidth, blockH);
                            // Measures the '?' glyph so it can be centred in empty slots.
                            int indexOf = GameCore.glyphSet.indexOf(63);
                            int glyphW = GameCore.font.getTileWidth(indexOf);
                            int glyphH = GameCore.lineHeight;
                            for (; row < 2; row++) {
                                for (int colIndex = 0; colIndex < 5; colIndex++) {
                                    int cellIndex = colIndex + row * 5;
                                    graphics.setColor(6697728);
                                    graphics.fillRect((slotSize + gapX) * colIndex + gapX, cellY, slotSize, slotSize);
                                    graphics.setColor(4465169);
                                    graphics.drawRect((slotSize + gapX) * colIndex + gapX, cellY, slotSize, slotSize);
                                    int cellCx = (slotSize + gapX) * colIndex + gapX + slotSize / 2;
                                    int cellCy = cellY + slotSize / 2;
                                    if (colIndex + row * 5 < cursorY) {
                                        GameCore.pieceAnim.selectSequence(shopKinds[cellIndex] - 1, -1);
                                        GameCore.pieceAnim.setPosition(cellCx, cellCy);
                                        GameCore.pieceAnim.paint(graphics);
                                    } else {
                                        GameCore.drawChar(graphics, '?', cellCx - glyphW / 2, cellCy - glyphH / 2);
                                    }
                                    // Slot alpha gets a highlight outline only while flags bit 1
                                    // is set.
                                    if (colIndex + 5 * row == alpha && (flags & 1) != 0) {
                                        graphics.setColor(65280);
                                        graphics.drawRect((slotSize + gapX) * colIndex + gapX, cellY, slotSize, slotSize);
                                    }
                                }
                                cellY += slotSize + gapY;
                            }
                            // Centres the row of pieceSlots on centerX, counting one gap fewer
                            // than slots.
                            int baseX = centerX - (slotSize * GameCore.levelStats.length + gapX * (GameCore.levelStats.length - 1)) / 2;
                            int bandY2 = cellY + gap;
                            int bandH = slotSize + gapY * 2;
                            graphics.setColor(7816192);
                            graphics.fillRect(0, bandY2, GameCore.screenWidth, bandH);
                            graphics.setColor(11167232);
                            graphics.drawRect(0, bandY2, GameCore.screenWidth, bandH);
                            for (int item = 0; item < GameCore.levelStats.length; item++) {
                                graphics.setColor(6697728);
                                graphics.fillRect((slotSize + gapX) * item + baseX, bandY2 + gapY, slotSize, slotSize);
                                graphics.setColor(4465169);
                                graphics.drawRect((slotSize + gapX) * item + baseX, bandY2 + gapY, slotSize, slotSize);
                                int itemValue = GameCore.levelStats[item];
                                int itemCx = (slotSize + gapX) * item + baseX + slotSize / 2;
                                int itemCy = bandY2 + gapY + slotSize / 2;
                                // In mode 2, slot state is outlined and cursor sprites are drawn
                                // on both sides of the row.
                                if (mode == 2 && state == item) {
                                    graphics.setColor(65280);
                                    graphics.drawRect((slotSize + gapX) * item + baseX, bandY2 + gapY, slotSize, slotSize);
                                }
                                // A zero slot value shows '?'; any other value selects animation
                                // sequence value-1.
                                if (itemValue != 0) {
                                    GameCore.pieceAnim.selectSequence(itemValue - 1, -1);
                                    GameCore.pieceAnim.setPosition(itemCx, itemCy);
                                    GameCore.pieceAnim.paint(graphics);
                                } else {
                                    GameCore.drawChar(graphics, '?', itemCx - glyphW / 2, itemCy - glyphH / 2);
                                }
                            }
                            if (mode == 2) {
                                int markerY = bandY2 + gapY + slotSize / 2;
                                GameCore.cursorSprite.paint(graphics, 0, baseX - slotSize / 2, markerY, false);
                                GameCore.cursorSprite.paint(graphics, 2, GameCore.screenWidth - baseX + slotSize / 2, markerY, false);
                            }
                        }
                    }
                } else {
                    // Type 19 lists five label and value lines two line heights apart, centred on
                    // the screen. With 16 px lines on a 320 px screen they start at 160-80 = 80.
                    String[][] rows = new String[5][];
                    rows[0] = new String[]{GameCore.getText(27), new StringBuffer().append("").append(GameCore.resultMoves).toString()};
                    rows[1] = new String[]{GameCore.getText(32), new StringBuffer().append("").append(GameCore.resultShots).toString()};
                    rows[2] = new String[]{GameCore.getText(28), new StringBuffer().append("").append(GameCore.resultPopStreak).toString()};
                    rows[3] = new String[]{GameCore.getText(29), new StringBuffer().append("").append(BubbleShooterScreen.formatTime(GameCore.resultTime, false)).toString()};
                    rows[4] = new String[]{GameCore.getText(30), new StringBuffer().append("").append(GameCore.resultScore).toString()};
                    int top = GameCore.screenHeight / 2 - rows.length * GameCore.lineHeight * 2 / 2;
                    GameCore.drawTextAligned(graphics, GameCore.getText(26), 0, cellRows, 1);
                    int rowIndex = 0;
                    graphics.setColor(13412864);
                    int dividerY = cellRows * 2 + GameCore.lineHeight;
                    graphics.drawLine(0, dividerY, GameCore.screenWidth, dividerY);
                    for (; rowIndex < rows.length; rowIndex++) {
                        GameCore.drawTextAligned(graphics, new StringBuffer().append(rows[rowIndex][0]).append(" ").append(rows[rowIndex][1]).toString(), 0,
                                top, 1);
                        top += GameCore.lineHeight * 2;
                    }
                }
            }
            if (needsRows == 0) {
                int listHeight = 0;
                if (anchorY2 != 0) {
                    // For example, 4 rows at a 15 px line height give a 20 px rowHeight and a 75
                    // px list; the limit is 60% of the screen height.
                    listHeight = anchorY2 * rowHeight - 5;
                    int maxHeight = GameCore.screenHeight * 6 / 10;
                    // Too many rows to fit: show a scrolling window around the selected row.
                    if (listHeight > maxHeight) {
                        // Shows as many rows as fit. The down arrow appears unless the selected
                        // row is the last one. Once the selection passes the window, firstRow
                        // shifts so the selection is the last visible row: 10 rows, 6 fitting and
                        // selection 8 give rows 3 to 8 and an up arrow.
                        rowCount = maxHeight / rowHeight;
                        listHeight = rowCount * rowHeight - 5;
                        if (prevAnchorY != anchorY2 - 1) {
                            drawArrows(graphics, -1, GameCore.screenHeight * 9 / 10, -1);
                        }
                        if (prevAnchorY >= rowCount) {
                            firstRow = prevAnchorY - rowCount + 1;
                            rowCount += firstRow;
                            drawArrows(graphics, GameCore.screenHeight * 33 / 40, -1, -1);
                        }
                    }
                    // Centres the list on centerY.
                    bannerY = centerY - listHeight / 2;
                }
                // With a header, the rows start one row height below the y returned by drawHeader
                // instead of being centred.
                if (colors[4] != -1) {
                    bannerY = rowHeight + drawLabel(graphics, null, listHeight);
                }
                if (rowCount != 0) {
                    while (firstRow < rowCount) {
                        String text = GameCore.getText(colors[firstRow + 6]);
                        int rowH;
                        // Blocked rows are drawn with -1 in place of the panel type. Code -50
                        // appends string 3 or 4 depending on GameCore.inputLocked, and -52 appends
                        // string 71 plus messageVariant.
                        if (isBlockedAt(firstRow)) {
                            if (cellCodes[firstRow] == -50) {
                                StringBuffer buffer = new StringBuffer().append(text).append(" ");
                                int suffix;
                                if (!GameCore.inputLocked) {
                                    suffix = 0;
                                } else {
                                    suffix = 1;
                                }
                                text = buffer.append(GameCore.getText(3 + suffix)).toString();
                            }
                            if (cellCodes[firstRow] == -52) {
                                text = new StringBuffer().append(text).append(" ").append(GameCore.getText(71 + GameCore.statD)).toString();
                            }
                            rowH = drawLabel(graphics, text, bannerY, -1, firstRow);
                        } else {
                            rowH = drawLabel(graphics, text, bannerY, anchorX, firstRow);
                        }
                        firstRow++;
                        // Each row advances by the height drawLabel returns, so wrapped rows push
                        // later rows down.
                        bannerY += rowH;
                    }
                }
            }
        }
        // Needs colors to be set, and is checked even when the panel branch above is skipped.
        if (colors != null && colors[1] != 0) {
            GameCore.drawMessages(graphics);
        }
    }

  /**
   * Builds the text for entry index and draws it on the line at y, returning the vertical advance.
   * Screens 17 and 18 append a number: on screen 18 with GameCore.level 2 and index 0, the label
   * gains " 2.1".
   */
  private int drawLabel(Graphics g, String label, int y, int screen, int index) {
    if (screen == 18 || screen == 17) {
      label = new StringBuffer().append(label).append(" ").toString();
      if (screen == 18) {
        label = new StringBuffer().append(label).append(GameCore.level).append(".").toString();
      }
      label = new StringBuffer().append(label).append(index + 1).toString();
    }
    // Entries beyond the reached limit show text 76 with the number, replacing the label built
    // above.
    if (screen == 17 && index >= GameCore.worldIndex) {
      label = new StringBuffer().append(GameCore.getText(76)).append(" ").append(index + 1).toString();
    }
    if (screen == 16 && index > GameCore.coins) {
      label = new StringBuffer().append(GameCore.getText(76)).append(" ").append(index + 1).toString();
    }
    if (screen == 22 && index > GameCore.bonusCoins / 5) {
      label = new StringBuffer().append(GameCore.getText(76)).append(" ").append(index + 1).toString();
    }
    int labelWidth = GameCore.measureTextWidth(label);
    int labelX = (GameCore.screenWidth - labelWidth) / 2;
    // The focused entry is framed by the effect animation on both sides.
    if (this.prevAnchorY == index) {
      int frame = GameCore.effectAnim.currentFrame();
      int effW = GameCore.effectsSprite.getTileWidth(frame);
      int gap;
      // On screen 18, an entry that also gets the static frames below pushes the animated frames
      // further out. For example, effW 12 gives a gap of 12 + 16 = 28.
      if (screen == 18) {
        if (GameCore.level >= GameCore.worldIndex && !GameCore.unlockedFlags[index]) {
          gap = effW;
        } else {
          gap = effW + effW * 4 / 3;
        }
      } else {
        gap = effW;
      }
      int effX = labelX - gap;
      // Each side is clamped so that half a frame width stays inside the screen.
      if (effX < effW / 2) {
        effX = effW / 2;
      }
      int rX = labelX + labelWidth + gap;
      GameCore.effectAnim.setPosition(effX, y + GameCore.lineHeight / 2);
      GameCore.effectAnim.paint(g);
      if (rX > GameCore.screenWidth - effW / 2) {
        rX = GameCore.screenWidth - effW / 2;
      }
      GameCore.effectAnim.setPosition(rX, y + GameCore.lineHeight / 2);
      GameCore.effectAnim.paint(g);
    }
    GameCore.drawTextAligned(g, label, 0, y, 1);
    // The static frames sit one frame width beyond each side of the label. This uses the same
    // condition that chose the wider gap above.
    if (screen == 18 && (GameCore.level < GameCore.worldIndex || GameCore.unlockedFlags[index])) {
      int effFrame = GameCore.effectAnim.frameAt(0);
      int effFrameW = GameCore.effectsSprite.getTileWidth(effFrame);
      GameCore.effectsSprite.paint(g, effFrame, labelX - effFrameW, y + GameCore.lineHeight / 2, false);
      GameCore.effectsSprite.paint(g, effFrame, labelX + labelWidth + effFrameW, y + GameCore.lineHeight / 2, false);
    }
    return GameCore.lineHeight + 5;
  }


  protected void handleInput() {
    int columnStep = 0;
    int rowStep = 0;
    // Nothing can be handled until handleCommand has loaded a screen.
    if (this.colors == null) {
      return;
    }
    if (this.currentLayer != null) {
      this.currentLayer.advance(true);
    }
    // Move the focus through the entries of this screen.
    if (this.anchorY2 > 0 && (this.colors[5] & 32) == 0) {
      boolean reversed = (this.colors[5] & 8) != 0;
      boolean previousPressed = GameCore.consumeKey(5);
      boolean nextPressed = GameCore.consumeKey(6);
      boolean wrap = (this.colors[5] & 16) == 0;
      if ((!reversed && previousPressed) || (reversed && nextPressed)) {
        rowStep = -1;
        this.prevAnchorY--;
        if (this.prevAnchorY < 0) {
          this.prevAnchorY = wrap ? this.anchorY2 - 1 : 0;
        }
      }
      else if ((!reversed && nextPressed) || (reversed && previousPressed)) {
        rowStep = 1;
        this.prevAnchorY++;
        if (this.prevAnchorY == this.anchorY2) {
          this.prevAnchorY = wrap ? 0 : this.anchorY2 - 1;
        }
      }
    }
    if (isBlockedAt(this.prevAnchorY)) {
      // The focused row is an option that is changed in place instead of being activated.
      if (GameCore.consumeKey(1) || GameCore.consumeKey(7)) {
        int code = this.cellCodes[this.prevAnchorY];
        if (code == -50) {
          GameCore.inputLocked = !GameCore.inputLocked;
          if (GameCore.inputLocked) {
            playSound(0, 1, true);
          }
          else {
            stopSound();
          }
        }
        if (code == -52) {
          // Cycles through three values.
          GameCore.statD++;
          if (GameCore.statD >= 3) {
            GameCore.statD = 0;
          }
        }
      }
    }
    else if ((this.colors[5] & 256) != 0) {
      if (GameCore.consumeKey(1)) {
        handleCommand(this.cellCodes[this.prevAnchorY]);
      }
    }
    else if (GameCore.consumeKey(7) || GameCore.consumeKey(1)) {
      // Selecting menu choices
      handleCommand(this.cellCodes[this.prevAnchorY]);
    }
    // Leaving screen 1 saves first, so the option changes made there persist.
    if (GameCore.consumeKey(2)) {
      // Back or cancel
      if (this.anchorX == 1) {
        GameCore.saveGame();
      }
      if (this.colors != null) {
        handleCommand(this.colors[0]);
      }
    }
    // The column cursor wraps inside itemCount. With itemCount 5, state 0 moves back to 4.
    if (GameCore.consumeKey(3) && !this.active) {
      columnStep = -1;
      this.state--;
      if (this.state < 0) {
        this.state = this.itemCount - 1;
      }
    }
    if (GameCore.consumeKey(4) && !this.active) {
      this.state++;
      columnStep = 1;
      if (this.state >= this.itemCount) {
        this.state = 0;
      }
    }
    if (this.colors != null && !this.active) {
      boolean previousPressed;
      boolean nextPressed;
      // Bit 64 requires a fresh press for each step; otherwise a held key repeats every frame. The
      // row cursor clamps at 0 and lane - 1, and rowStep is only set when mode actually changed.
      if ((this.colors[5] & 64) != 0) {
        previousPressed = GameCore.consumeKey(5);
        nextPressed = GameCore.consumeKey(6);
      }
      else {
        previousPressed = GameCore.isKeyActive(5);
        nextPressed = GameCore.isKeyActive(6);
      }
      if (previousPressed) {
        this.mode--;
        if (this.mode < 0) {
          this.mode = 0;
        }
        else {
          rowStep = -1;
        }
      }
      if (nextPressed) {
        this.mode++;
        if (this.mode >= this.lane) {
          this.mode = this.lane - 1;
        }
        else {
          rowStep = 1;
        }
      }
    }

    // This runs after every key test above, so the keys are read against the same key state for
    // the whole frame.
    GameCore.clearKeys();

    GameCore.effectAnim.advance(true);
    int printableX = GameCore.screenWidth / 10;
    int printableWidth = GameCore.screenWidth - printableX * 2;
    int printableY = GameCore.screenHeight / 10;
    int printableHeight = GameCore.screenHeight - printableY * 2;

    // Entering the slot row (mode 2) recenters the column from five places onto the shorter slot
    // list and clamps it. With three slots, the column shifts by 1, so column 3 becomes 2. Moving
    // back up to row 1 undoes the shift.
    if (this.anchorX == 20) {
      if (rowStep != 0)
      {
        if (this.mode == 2) {
          this.state -= (5 - GameCore.levelStats.length) / 2;
          if (this.state < 0) {
            this.state = 0;
          }
          else if (this.state >= GameCore.levelStats.length) {
            this.state = GameCore.levelStats.length - 1;
          }
          this.itemCount = GameCore.levelStats.length;
        }
        else if (this.mode == 1 && rowStep < 0) {
          this.state += (5 - GameCore.levelStats.length) / 2;
          this.itemCount = 5;
        }
      }
      if (columnStep != 0 || rowStep != 0) {
        updateSlot();
      }
    }
    if (this.anchorX == 16) {
      printableX = GameCore.screenWidth / 10;
      printableWidth = GameCore.screenHeight / 3;
      printableY = 0;
    }
    if (this.anchorX == 22) {
      // The first message is hidden (-1) while the focused entry is beyond the reached limit.
      GameCore.setMessages(GameCore.bonusCoins / 5 < this.prevAnchorY ? -1 : this.colors[1], this.colors[2]);
      printableX = GameCore.screenWidth / 10;
      printableY = 0;
      printableWidth = GameCore.screenHeight / 3;
    }
    if (this.anchorX == 17) {
      GameCore.setMessages(this.prevAnchorY < GameCore.worldIndex ? this.colors[1] : -1, this.colors[2]);
    }
    // easing holds the next time a particle may appear, so spawning is spaced by 200 on screen 29
    // and 666 elsewhere.
    if (this.easing < GameCore.getGameTime()) {
      GameCore.spawnParticle(1, printableX + GameCore.randomInt(printableWidth), printableY + GameCore.randomInt(printableHeight));
      this.easing = GameCore.getGameTime() + ((this.anchorX == 29) ? 200 : 666);
    }
    // Screen 8 shows guideTexts[state] through header value 4. A column change rebuilds the screen,
    // and state is restored afterwards because handleCommand zeroes it.
    if (this.anchorX == 8) {
      this.colors[4] = this.guideTexts[this.state];
      this.cachedTargetX = 0;
      if (columnStep != 0) {
        int savedState = this.state;
        handleCommand(8);
        this.state = savedState;
      }
      if (this.currentLayer == null) {
        this.currentLayer = new Animation(GameCore.effectsSprite);
        this.currentLayer.playSequence("fire");
      }
    }
  }


  /**
   * Derives what is selected from mode and state, for command -19 to apply.
   */
  private void updateSlot() {
    int message = -1;
    // Row 2 lists the slots. A filled slot is matched against shopKinds, and the loop keeps the
    // last match.
    if (this.mode == 2) {
      this.flags = 2;
      if (GameCore.levelStats[this.state] != 0) {
        int found = -1;
        message = 57;
        this.lastEvent = this.state;
        int item = GameCore.levelStats[this.state];
        for (int idx = 0; idx < this.shopKinds.length; idx++) {
          if (this.shopKinds[idx] == item) {
            found = idx;
          }
        }
        this.alpha = found;
        this.anchorY = this.shopPrices[this.alpha];
      }
      else {
        this.flags |= 8;
      }
    }
    else {
      // The other rows form a five-wide grid, so row 1 and column 3 give index 8.
      this.alpha = this.state + this.mode * 5;
      this.anchorY = this.shopPrices[this.alpha];
      this.flags = 1;
      if (this.alpha < this.cursorY) {
        message = 56;
      }
      else {
        this.flags |= 16;
      }
    }
    GameCore.setMessages(message, this.colors[2]);
  }


  /**
   * Negative codes are actions that end in the return below. Other codes load the screen with that
   * index.
   */
  protected void handleCommand(int cmd) {
    if (cmd < 0) {
      if (cmd == -3) {
        GameCore.setState(5);
      }
      if (cmd == -5) {
        GameCore.endGame(3);
        GameCore.restartRequested = false;
      }
      if (cmd == -7) {
        GameCore.endGame(0);
        playSound(0, 1, true);
      }
      if (cmd == -6) {
        GameCore.menu.startLevel();
        GameCore.endGame(0);
      }
      if (cmd == -8) {
        if (GameCore.menu != null) {
          GameCore.menu.updateBestScore(false);
        }
        GameCore.setRunning(true);
        GameCore.setState(4);
        GameCore.pendingLevel = 0;
        playSound(0, 1, true);
      }
      if (cmd == -26) {
        if (GameCore.menu != null) {
          GameCore.menu.updateBestScore(false);
        }
        GameCore.setRunning(true);
        GameCore.setState(4);
        GameCore.pendingLevel = 16;
        if (GameCore.menu.mode == 0) {
          GameCore.pendingLevel = 18;
        }
        else if (GameCore.menu.mode == 2) {
          GameCore.pendingLevel = 22;
        }
        playSound(0, 1, true);
      }
      if (cmd == -27) {
        handleCommand(15);
      }
      if (cmd == -9) {
        GameCore.inputLocked = true;
        playSound(0, 1, true);
      }
      // After -9's own step, -9 and -24 both fall through to the path of -32, which opens screen
      // 0.
      if (cmd == -9 || cmd == -24) {
        cmd = -32;
      }
      if (cmd == -32) {
        handleCommand(0);
      }
      if (cmd == -25) {
        handleCommand((GameCore.timedLevel == 5 && GameCore.resultWon) ? 29 : 16);
      }
      // With no menu present, the focus picks the kind, and only entries up to timeBonusBase / 5
      // count. With timeBonusBase 12, entries 0 to 2 are allowed, and entry 2 gets nextBonusTime
      // 12 % 5 = 2.
      if (cmd == -23) {
        boolean hasGame = GameCore.menu != null;
        if (!hasGame) {
          if (GameCore.bonusCoins / 5 < this.prevAnchorY) {
            return;
          }
          GameCore.arcadeStage = this.prevAnchorY;
          GameCore.arcadeRound = GameCore.bonusCoins / 5 == GameCore.arcadeStage ? GameCore.bonusCoins % 5 : 0;
        }
        // Setting cmd to -15 reuses the branch below, which either builds a new screen or resumes
        // the existing one.
        if (GameCore.arcadeStage == 0 || GameCore.arcadeRound != 0 || !hasGame) {
          cmd = -15;
        }
        else if (GameCore.arcadeStage >= 10) {
          GameCore.pendingLevel = 29;
          GameCore.setState(4);
          GameCore.setRunning(true);
          GameCore.saveGame();
        }
        else {
          handleCommand(20);
        }
      }
      if (cmd != -15) {
        if (cmd == -16) {
          if (this.prevAnchorY <= GameCore.coins) {
            GameCore.timedLevel = this.prevAnchorY;
            BubbleShooterScreen screen = new BubbleShooterScreen(1);
            GameCore.menu = screen;
            GameCore.setState(2);
          }
        }
        else if (cmd == -17) {
          GameCore.lives = this.prevAnchorY + 1;
          BubbleShooterScreen screen = new BubbleShooterScreen(0);
          GameCore.menu = screen;
          GameCore.setState(2);
        }
      }
      else {
        int nextState = 0;
        if (GameCore.menu == null) {
          nextState = 2;
          GameCore.menu = new BubbleShooterScreen(2);
        }
        else {
          GameCore.menu.startLevel();
          nextState = 0;
        }
        GameCore.setState(nextState);
        GameCore.setRunning(true);
      }
      if (cmd == -18 && this.prevAnchorY < GameCore.worldIndex) {
        GameCore.level = this.prevAnchorY + 1;
        handleCommand(18);
      }
      // A slot pick clears that slot and adds anchorY back to GameCore.totalScore. A grid pick is
      // stored in the first free slot only when cursorRow covers anchorY. Screen 23 is shown when
      // it falls short, screen 24 when no slot is free, and screen 20 otherwise.
      if (cmd == -19) {
        int nextScreen = 20;
        if ((this.flags & 2) != 0) {
          GameCore.levelStats[this.lastEvent] = 0;
          GameCore.totalScore += this.anchorY;
        }
        if ((this.flags & 1) != 0) {
          nextScreen = 24;
          if (GameCore.totalScore >= this.anchorY) {
            // Put the item into the first free slot.
            for (int slot = 0; slot < GameCore.levelStats.length; slot++) {
              if (GameCore.levelStats[slot] == 0) {
                GameCore.totalScore -= this.anchorY;
                GameCore.levelStats[slot] = this.shopKinds[this.alpha];
                nextScreen = 20;
                break;
              }
            }
          }
          else {
            nextScreen = 23;
          }
        }
        // The slot contents are copied into levelStatsAlt before saving.
        for (int slot = 0; slot < GameCore.levelStats.length; slot++) {
          GameCore.levelStatsAlt[slot] = GameCore.levelStats[slot];
        }
        GameCore.saveGame();
        handleCommand(nextScreen);
      }
      if (cmd == -20 && (this.flags & 8) == 0 && (this.flags & 16) == 0) {
        handleCommand(21);
      }
      if (cmd == -21) {
        GameCore.coins = 0;
        GameCore.resetStats(true);
        GameCore.resetLevelFlags();
        GameCore.saveGame();
        handleCommand(0);
      }
      if (cmd == -22) {
        GameCore.statA = 0;
        GameCore.statB = 0;
        GameCore.statC = 0;
        GameCore.saveGame();
        handleCommand(0);
      }
      return;
    }
    // Non-negative commands switch to the screen with that index.
    int previousMode = this.mode;
    this.mode = 0;
    // While a game runs, screen 0 is replaced by 3, or by 4 when a restart was requested.
    if (cmd == 0 && GameCore.inGame) {
      if (!GameCore.restartRequested) {
        cmd = 3;
      }
      else {
        cmd = 4;
      }
    }
    if (cmd == 21) {
      this.active = true;
    }
    GameCore.resetEffects();
    this.prevAnchorY = 0;
    this.anchorX = cmd;
    // colors refers to the array stored in activeLayout, so changes to it, such as the bits added
    // for screen 20, stay in the layout. Screens 0 and 1 get fresh copies instead.
    this.colors = this.activeLayout[cmd];
    this.anchorY2 = this.colors.length - 6;
    this.cellCodes = this.tileMap[cmd];
    GameCore.setMessages(this.colors[1], this.colors[2]);
    if (!this.active) {
      this.state = 0;
      this.itemCount = 0;
    }
    // Screen 0 keeps the stored header but fixes its five entries and their commands here.
    if (cmd == 0) {
      this.anchorY2 = this.activeLayout[0].length - 6;
      this.colors = new int[this.anchorY2 + 6];
      this.cellCodes = new int[this.anchorY2];
      for (int idx = 0; idx < 6; idx++) {
        this.colors[idx] = this.activeLayout[0][idx];
      }
      this.colors[6] = 12;
      this.cellCodes[0] = 15;
      this.colors[7] = 21;
      this.cellCodes[1] = 27;
      this.colors[8] = 0;
      this.cellCodes[2] = 1;
      this.colors[9] = 89;
      this.cellCodes[3] = 2;
      this.colors[10] = 1;
      this.cellCodes[4] = 5;
    }
    if (cmd == 1) {
      // The options screen has a toggle (-50) and a three-way cycle (-52). A third entry leading
      // to screen 25 is added only outside a game.
      this.anchorY2 = 1 + 1 + (GameCore.inGame ? 0 : 1);
      this.colors = new int[6 + this.anchorY2];
      this.cellCodes = new int[this.anchorY2];
      for (int idx = 0; idx < 6; idx++) {
        this.colors[idx] = this.activeLayout[1][idx];
      }
      this.colors[6] = 2;
      this.cellCodes[0] = -50;
      this.colors[7] = 70;
      this.cellCodes[1] = -52;
      if (!GameCore.inGame) {
        this.colors[8] = 67;
        this.cellCodes[2] = 25;
      }
    }
    // The focus starts at the highest allowed entry, capped at 5.
    if (cmd == 16) {
      this.prevAnchorY = GameCore.coins;
      if (this.prevAnchorY >= 6) {
        this.prevAnchorY = 5;
      }
    }
    if (cmd == 20) {
      this.active = false;
      this.colors[5] |= 96;
      this.itemCount = 5;
      this.lane = 3;
      // Returning from screen 21 restores the row kept in kind, and the slot row resizes the
      // column count to the slot list.
      if (this.alpha != -1) {
        this.mode = this.kind;
        if (this.mode == 2) {
          this.itemCount = GameCore.levelStats.length;
        }
      }
      updateSlot();
    }
    if (cmd == 8) {
      this.itemCount = this.guideTexts.length;
    }
    // This is stored after the switch, so kind always holds the mode of the screen that was just
    // left.
    this.kind = previousMode;
    if (this.colors[4] != -1) {
      drawLabel(null, null, 0);
      return;
    }
  }
}
