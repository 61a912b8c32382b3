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
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas {
    short[] frameShorts;
    int[] indices;
    /**
     * Written into the per-step anchor fields whenever a move starts, until update fills them in.
     */
    private static int NO_VALUE;
    private static SpriteSet arrowSprites;
    /**
     * Number of sound slots made by loadSounds.
     */
    private static int counter;
    private static Sound[] sounds;
    private static Sound currentSound;
    /**
     * Priority value of the sound last started; playSound treats a smaller value as more
     * important.
     */
    private static int lastSoundPos;
    /**
     * Divisor applied to the position passed to playSound; the remainder is the sound's priority
     * value.
     */
    public static int defaultSize = 64;
    /**
     * Piece type: 0 is empty, 1 to 6 are ordinary movable pieces and 32 is ignored by interact;
     * other values choose special behaviour in interact and update.
     */
    protected int kind;
    protected boolean active;
    /**
     * Current pixel position: column is x and cursorY is y.
     */
    protected int column;
    protected int cursorY;
    /**
     * Grid cell of the piece, or -100 in both lane and cellRows while it is not resting on a cell.
     */
    protected int lane;
    protected int cellRows;
    /**
     * Game time at which the current move ends.
     */
    protected int centerX;
    /**
     * Movement state: 4 just started, 2 moving, 3 arrived this step, 1 idle.
     */
    protected int state;
    /**
     * Pivot x of a two-part move; drawLabel also reads it as the scroll offset.
     */
    protected int mode;
    protected boolean flagged;
    /**
     * Six extra animations, filled only when the kind is set to 25.
     */
    private Animation[] layers;
    private Board board;
    /**
     * Column x snapped from the position at the start of each movement step; anchorY2 is the
     * matching y, and lastEvent and prevAnchorY copy them.
     */
    private int anchorX2;
    int anchorY2;
    int lastEvent;
    int prevAnchorY;
    Animation currentLayer;
    /**
     * Label settings: index 4 is the text id passed to getText, and bit 2 of index 5 turns
     * wrapping off.
     */
    int[] colors;
    int[] cellCodes;
    int[][] tileMap;
    /**
     * Start time of the current move; drawLabel also stores its measured text height here.
     */
    int selectedIndex;
    /**
     * itemCount and flags hold the x and y where the current move began.
     */
    int itemCount;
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
    int anchorX;
    int anchorY;
    /**
     * Number of times update squares the progress, which makes the move start slowly.
     */
    int easing;
    /**
     * Hit counter used by active pieces in interact; reset to 0 on every change of active state.
     */
    int alpha;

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
        counter = sndNames.length;
        sounds = new Sound[counter];
        for (int i = 0; i < counter; i++) {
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
                        if (this.board.game.kind == 2 && this.board.game.bonusReady && this.board.game.remaining == 0) {
                            this.board.game.triggerBonus();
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
                        this.board.game.spend(10);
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
                            this.board.game.spend(10);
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
            // Context 6: kinds 10 and 13 may copy themselves onto a neighbour. count5 counts
            // pieces of this kind on the board, and max is count5 / 3 clamped to the range 1 to 3.
            if (this.kind == 10 || this.kind == 13) {
                int length = this.board.cells.length;
                int count5 = 0;
                for (int i = 0; i < length; i++) {
                    if (this.board.cells[i].kind == this.kind) {
                        count5++;
                    }
                }
                int max = count5 / 3;
                if (max < 1) {
                    max = 1;
                }
                if (max > 3) {
                    max = 3;
                }
                // the more pieces of this kind exist, the less likely one spreads
                if ((max * 256) / count5 > GameCore.randomInt(256)) {
                    int dir = GameCore.randomInt(6);
                    boolean spread = false;
                    int maxIterations = 6;
                    int offset = 0;
                    // Alternate rows read their offsets two directions further on in
                    // unpackedTable, which holds dx, dy pairs.
                    if (this.board.isAlternateRow(row)) {
                        offset = 2;
                    }
                    // Tries at most six directions, starting with the one after the random pick,
                    // and converts the first movable neighbour found; spread is checked before the
                    // count goes down, so the loop ends right after one conversion.
                    while (true) {
                        int maxIterations2 = maxIterations;
                        if (spread) {
                            return true;
                        }
                        maxIterations = maxIterations2 - 1;
                        if (maxIterations2 <= 0) {
                            break;
                        }
                        dir = (dir + 1) % 6;
                        int nx = column2 + unpackedTable[(dir + offset) * 2];
                        int ny = row + unpackedTable[((dir + offset) * 2) + 1];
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
                            this.board.game.absorb(cb);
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
}
