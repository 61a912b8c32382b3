/*
 * Runs the menu screens: each frame handleInput reads keys, moves the focus and the column and row
 * cursors, then turns activations into command codes for handleCommand. A non-negative code
 * switches to that screen, copying its header and entry list from activeLayout and its per-entry
 * commands from tileMap. A negative code performs an action and often re-enters handleCommand with
 * a screen index. drawLabel renders one entry per call. updateSlot fills the selection state that
 * command -19 later applies, so on screen 20 it must run before -19.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas
{

  /**
   * Indexed by alpha; updateSlot copies the chosen entry into anchorY.
   */
  short[] frameShorts;
  int[] dataTable;
  /**
   * Per screen, a header of six values followed by one text id per entry.
   */
  int[][] emptyLayout;
  /**
   * The current screen's layout. Index 0 is the back command, 1 and 2 are message ids, 4 is passed
   * on to prepareScreen when not -1, 5 holds flag bits and 6 onward hold the entry texts.
   */
  int[] colors;
  /**
   * The command run for each entry, indexed like the focus prevAnchorY.
   */
  int[] cellCodes;
  int[][] activeLayout;
  int[][] tileMap;
  byte[] byteBuffer;
  int[] indices;
  int itemCount;
  /**
   * Index of the focused entry, kept between 0 and anchorY2 - 1 by handleInput.
   */
  int prevAnchorY;
  /**
   * Index of the screen currently shown.
   */
  int anchorX;
  /**
   * While set, the column and row keys are ignored, and switching screens keeps state and
   * itemCount instead of zeroing them.
   */
  protected boolean active;
  int easing;
  int alpha;
  /**
   * Number of entries on the current screen, which is the layout length minus the six header
   * values.
   */
  int anchorY2;
  int lastEvent;
  protected int lane;
  /**
   * Bit 1 marks a grid pick and bit 2 a slot pick; bit 8 (an empty slot) and bit 16 (grid index
   * not below cursorY) both stop -20 from opening screen 21.
   */
  int flags;
  /**
   * The row cursor of the screen shown before the last switch; screen 20 restores mode from it.
   */
  protected int kind;
  protected int state;
  protected int mode;
  Animation currentLayer;
  int anchorY;
  int cachedTargetX;
  protected int cursorY;

  private static Sound[] sounds;

  private static int counter;

  public static int defaultSize = 64;


  /**
   * Builds the text for entry index and draws it on the line at y, returning the vertical advance.
   * Screens 17 and 18 append a number: on screen 18 with Engine.level 2 and index 0, the label
   * gains " 2.1".
   */
  private int drawLabel(Graphics g, String label, int y, int screen, int index) {
    if (screen == 18 || screen == 17) {
      label = new StringBuffer().append(label).append(" ").toString();
      if (screen == 18) {
        label = new StringBuffer().append(label).append(Engine.level).append(".").toString();
      }
      label = new StringBuffer().append(label).append(index + 1).toString();
    }
    // Entries beyond the reached limit show text 76 with the number, replacing the label built
    // above.
    if (screen == 17 && index >= Engine.worldIndex) {
      label = new StringBuffer().append(Engine.getText(76)).append(" ").append(index + 1).toString();
    }
    if (screen == 16 && index > Engine.coins) {
      label = new StringBuffer().append(Engine.getText(76)).append(" ").append(index + 1).toString();
    }
    if (screen == 22 && index > Engine.timeBonusBase / 5) {
      label = new StringBuffer().append(Engine.getText(76)).append(" ").append(index + 1).toString();
    }
    int labelWidth = Engine.stringWidth(label);
    int labelX = (Engine.screenWidth - labelWidth) / 2;
    // The focused entry is framed by the effect animation on both sides.
    if (this.prevAnchorY == index) {
      int frame = Engine.effectAnim.currentFrame();
      int effW = Engine.effectsSprite.frameWidth(frame);
      int gap;
      // On screen 18, an entry that also gets the static frames below pushes the animated frames
      // further out. For example, effW 12 gives a gap of 12 + 16 = 28.
      if (screen == 18) {
        if (Engine.level >= Engine.worldIndex && !Engine.unlockedFlags[index]) {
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
      Engine.effectAnim.setPosition(effX, y + Engine.lineHeight / 2);
      Engine.effectAnim.draw(g);
      if (rX > Engine.screenWidth - effW / 2) {
        rX = Engine.screenWidth - effW / 2;
      }
      Engine.effectAnim.setPosition(rX, y + Engine.lineHeight / 2);
      Engine.effectAnim.draw(g);
    }
    Engine.drawString(g, label, 0, y, 1);
    // The static frames sit one frame width beyond each side of the label. This uses the same
    // condition that chose the wider gap above.
    if (screen == 18 && (Engine.level < Engine.worldIndex || Engine.unlockedFlags[index])) {
      int effFrame = Engine.effectAnim.frameAt(0);
      int effFrameW = Engine.effectsSprite.frameWidth(effFrame);
      Engine.effectsSprite.drawFrame(g, effFrame, labelX - effFrameW, y + Engine.lineHeight / 2, false);
      Engine.effectsSprite.drawFrame(g, effFrame, labelX + labelWidth + effFrameW, y + Engine.lineHeight / 2, false);
    }
    return Engine.lineHeight + 5;
  }


  protected void handleInput() {
    int columnStep = 0;
    int rowStep = 0;
    // Nothing can be handled until handleCommand has loaded a screen.
    if (this.colors == null) {
      return;
    }
    if (this.currentLayer != null) {
      this.currentLayer.update(true);
    }
    // Move the focus through the entries of this screen.
    if (this.anchorY2 > 0 && (this.colors[5] & 32) == 0) {
      boolean reversed = (this.colors[5] & 8) != 0;
      boolean previousPressed = Engine.keyPressed(5);
      boolean nextPressed = Engine.keyPressed(6);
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
      if (Engine.keyPressed(1) || Engine.keyPressed(7)) {
        int code = this.cellCodes[this.prevAnchorY];
        if (code == -50) {
          Engine.inputLocked = !Engine.inputLocked;
          if (Engine.inputLocked) {
            playSound(0, 1, true);
          }
          else {
            stopSound();
          }
        }
        if (code == -52) {
          // Cycles through three values.
          Engine.cycleSetting++;
          if (Engine.cycleSetting >= 3) {
            Engine.cycleSetting = 0;
          }
        }
      }
    }
    else if ((this.colors[5] & 256) != 0) {
      if (Engine.keyPressed(1)) {
        handleCommand(this.cellCodes[this.prevAnchorY]);
      }
    }
    else if (Engine.keyPressed(7) || Engine.keyPressed(1)) {
      // Selecting menu choices
      handleCommand(this.cellCodes[this.prevAnchorY]);
    }
    // Leaving screen 1 saves first, so the option changes made there persist.
    if (Engine.keyPressed(2)) {
      // Back or cancel
      if (this.anchorX == 1) {
        Engine.saveData();
      }
      if (this.colors != null) {
        handleCommand(this.colors[0]);
      }
    }
    // The column cursor wraps inside itemCount. With itemCount 5, state 0 moves back to 4.
    if (Engine.keyPressed(3) && !this.active) {
      columnStep = -1;
      this.state--;
      if (this.state < 0) {
        this.state = this.itemCount - 1;
      }
    }
    if (Engine.keyPressed(4) && !this.active) {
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
        previousPressed = Engine.keyPressed(5);
        nextPressed = Engine.keyPressed(6);
      }
      else {
        previousPressed = Engine.keyDown(5);
        nextPressed = Engine.keyDown(6);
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
    Engine.updateKeys();

    Engine.effectAnim.update(true);
    int printableX = Engine.screenWidth / 10;
    int printableWidth = Engine.screenWidth - printableX * 2;
    int printableY = Engine.screenHeight / 10;
    int printableHeight = Engine.screenHeight - printableX * 2;

    // Entering the slot row (mode 2) recenters the column from five places onto the shorter slot
    // list and clamps it. With three slots, the column shifts by 1, so column 3 becomes 2. Moving
    // back up to row 1 undoes the shift.
    if (this.anchorX == 20) {
      if (rowStep != 0)
      {
        if (this.mode == 2) {
          this.state -= (5 - Engine.levelStats.length) / 2;
          if (this.state < 0) {
            this.state = 0;
          }
          else if (this.state >= Engine.levelStats.length) {
            this.state = Engine.levelStats.length - 1;
          }
          this.itemCount = Engine.levelStats.length;
        }
        else if (this.mode == 1 && rowStep < 0) {
          this.state += (5 - Engine.levelStats.length) / 2;
          this.itemCount = 5;
        }
      }
      if (columnStep != 0 || rowStep != 0) {
        updateSlot();
      }
    }
    if (this.anchorX == 16) {
      printableX = Engine.screenWidth / 10;
      printableWidth = Engine.screenHeight / 3;
      printableY = 0;
    }
    if (this.anchorX == 22) {
      // The first message is hidden (-1) while the focused entry is beyond the reached limit.
      Engine.setMessages(Engine.timeBonusBase / 5 < this.prevAnchorY ? -1 : this.colors[1], this.colors[2]);
      printableX = Engine.screenWidth / 10;
      printableY = 0;
      printableWidth = Engine.screenHeight / 3;
    }
    if (this.anchorX == 17) {
      Engine.setMessages(this.prevAnchorY < Engine.worldIndex ? this.colors[1] : -1, this.colors[2]);
    }
    // easing holds the next time a particle may appear, so spawning is spaced by 200 on screen 29
    // and 666 elsewhere.
    if (this.easing < Engine.currentTime()) {
      Engine.spawnParticle(1, printableX + Engine.random(printableWidth), printableY + Engine.random(printableHeight));
      this.easing = Engine.currentTime() + ((this.anchorX == 29) ? 200 : 666);
    }
    // Screen 8 shows dataTable[state] through header value 4. A column change rebuilds the screen,
    // and state is restored afterwards because handleCommand zeroes it.
    if (this.anchorX == 8) {
      this.colors[4] = this.dataTable[this.state];
      this.cachedTargetX = 0;
      if (columnStep != 0) {
        int savedState = this.state;
        handleCommand(8);
        this.state = savedState;
      }
      if (this.currentLayer == null) {
        this.currentLayer = new Animation(Engine.effectsSprite);
        this.currentLayer.playSequence("fire");
      }
    }
  }


  /**
   * Derives what is selected from mode and state, for command -19 to apply.
   */
  private void updateSlot() {
    int message = -1;
    // Row 2 lists the slots. A filled slot is matched against byteBuffer, and the loop keeps the
    // last match.
    if (this.mode == 2) {
      this.flags = 2;
      if (Engine.levelStats[this.state] != 0) {
        int found = -1;
        message = 57;
        this.lastEvent = this.state;
        int item = Engine.levelStats[this.state];
        for (int idx = 0; idx < this.byteBuffer.length; idx++) {
          if (this.byteBuffer[idx] == item) {
            found = idx;
          }
        }
        this.alpha = found;
        this.anchorY = this.frameShorts[this.alpha];
      }
      else {
        this.flags |= 8;
      }
    }
    else {
      // The other rows form a five-wide grid, so row 1 and column 3 give index 8.
      this.alpha = this.state + this.mode * 5;
      this.anchorY = this.frameShorts[this.alpha];
      this.flags = 1;
      if (this.alpha < this.cursorY) {
        message = 56;
      }
      else {
        this.flags |= 16;
      }
    }
    Engine.setMessages(message, this.colors[2]);
  }


  /**
   * Negative codes are actions that end in the return below. Other codes load the screen with that
   * index.
   */
  protected void handleCommand(int cmd) {
    if (cmd < 0) {
      if (cmd == -3) {
        Engine.setState(5);
      }
      if (cmd == -5) {
        Engine.switchView(3);
        Engine.restartRequested = false;
      }
      if (cmd == -7) {
        Engine.switchView(0);
        playSound(0, 1, true);
      }
      if (cmd == -6) {
        Engine.menu.resume();
        Engine.switchView(0);
      }
      if (cmd == -8) {
        if (Engine.menu != null) {
          Engine.menu.setActive(false);
        }
        Engine.setRunning(true);
        Engine.setState(4);
        Engine.pendingLevel = 0;
        playSound(0, 1, true);
      }
      if (cmd == -26) {
        if (Engine.menu != null) {
          Engine.menu.setActive(false);
        }
        Engine.setRunning(true);
        Engine.setState(4);
        Engine.pendingLevel = 16;
        if (Engine.menu.gameMode == 0) {
          Engine.pendingLevel = 18;
        }
        else if (Engine.menu.gameMode == 2) {
          Engine.pendingLevel = 22;
        }
        playSound(0, 1, true);
      }
      if (cmd == -27) {
        handleCommand(Engine.identity(15));
      }
      if (cmd == -9) {
        Engine.inputLocked = true;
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
        handleCommand((Engine.dropTablesDaily == 5 && Engine.levelBubbleTypes) ? 29 : 16);
      }
      // With no menu present, the focus picks the kind, and only entries up to timeBonusBase / 5
      // count. With timeBonusBase 12, entries 0 to 2 are allowed, and entry 2 gets nextBonusTime
      // 12 % 5 = 2.
      if (cmd == -23) {
        boolean hasGame = Engine.menu != null;
        if (!hasGame) {
          if (Engine.timeBonusBase / 5 < this.prevAnchorY) {
            return;
          }
          Engine.bubbleKind = this.prevAnchorY;
          Engine.nextBonusTime = Engine.timeBonusBase / 5 == Engine.bubbleKind ? Engine.timeBonusBase % 5 : 0;
        }
        // Setting cmd to -15 reuses the branch below, which either builds a new screen or resumes
        // the existing one.
        if (Engine.bubbleKind == 0 || Engine.nextBonusTime != 0 || !hasGame) {
          cmd = -15;
        }
        else if (Engine.bubbleKind >= 10) {
          Engine.pendingLevel = 29;
          Engine.setState(4);
          Engine.setRunning(true);
          Engine.saveData();
        }
        else {
          handleCommand(20);
        }
      }
      if (cmd != -15) {
        if (cmd == -16) {
          if (this.prevAnchorY <= Engine.coins) {
            Engine.dropTablesDaily = this.prevAnchorY;
            BubbleShooterScreen screen = new BubbleShooterScreen(1);
            Engine.menu = screen;
            Engine.setState(2);
          }
        }
        else if (cmd == -17) {
          Engine.lives = this.prevAnchorY + 1;
          BubbleShooterScreen screen = new BubbleShooterScreen(0);
          Engine.menu = screen;
          Engine.setState(2);
        }
      }
      else {
        int nextState = 0;
        if (Engine.menu == null) {
          nextState = 2;
          Engine.menu = new BubbleShooterScreen(2);
        }
        else {
          Engine.menu.resume();
          nextState = 0;
        }
        Engine.setState(nextState);
        Engine.setRunning(true);
      }
      if (cmd == -18 && this.prevAnchorY < Engine.worldIndex) {
        Engine.level = this.prevAnchorY + 1;
        handleCommand(18);
      }
      // A slot pick clears that slot and adds anchorY back to Engine.cursorRow. A grid pick is
      // stored in the first free slot only when cursorRow covers anchorY. Screen 23 is shown when
      // it falls short, screen 24 when no slot is free, and screen 20 otherwise.
      if (cmd == -19) {
        int nextScreen = 20;
        if ((this.flags & 2) != 0) {
          Engine.levelStats[this.lastEvent] = 0;
          Engine.cursorRow += this.anchorY;
        }
        if ((this.flags & 1) != 0) {
          nextScreen = 24;
          if (Engine.cursorRow >= this.anchorY) {
            // Put the item into the first free slot.
            for (int slot = 0; slot < Engine.levelStats.length; slot++) {
              if (Engine.levelStats[slot] == 0) {
                Engine.cursorRow -= this.anchorY;
                Engine.levelStats[slot] = this.byteBuffer[this.alpha];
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
        for (int slot = 0; slot < Engine.levelStats.length; slot++) {
          Engine.levelStatsAlt[slot] = Engine.levelStats[slot];
        }
        Engine.saveData();
        handleCommand(nextScreen);
      }
      if (cmd == -20 && (this.flags & 8) == 0 && (this.flags & 16) == 0) {
        handleCommand(21);
      }
      if (cmd == -21) {
        Engine.coins = 0;
        Engine.clearProgress(true);
        Engine.resetStats();
        Engine.saveData();
        handleCommand(0);
      }
      if (cmd == -22) {
        Engine.hintShown = 0;
        Engine.popStreak = 0;
        Engine.showElapsedTime = 0;
        Engine.saveData();
        handleCommand(0);
      }
      return;
    }
    // Non-negative commands switch to the screen with that index.
    int previousMode = this.mode;
    this.mode = 0;
    // While a game runs, screen 0 is replaced by 3, or by 4 when a restart was requested.
    if (cmd == 0 && Engine.inGame) {
      if (!Engine.restartRequested) {
        cmd = 3;
      }
      else {
        cmd = 4;
      }
    }
    if (cmd == 21) {
      this.active = true;
    }
    Engine.resetScreen();
    this.prevAnchorY = 0;
    this.anchorX = cmd;
    // colors refers to the array stored in activeLayout, so changes to it, such as the bits added
    // for screen 20, stay in the layout. Screens 0 and 1 get fresh copies instead.
    this.colors = this.activeLayout[cmd];
    this.anchorY2 = this.colors.length - 6;
    this.cellCodes = this.tileMap[cmd];
    Engine.setMessages(this.colors[1], this.colors[2]);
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
      this.anchorY2 = 1 + 1 + (Engine.inGame ? 0 : 1);
      this.colors = new int[6 + this.anchorY2];
      this.cellCodes = new int[this.anchorY2];
      for (int idx = 0; idx < 6; idx++) {
        this.colors[idx] = this.activeLayout[1][idx];
      }
      this.colors[6] = 2;
      this.cellCodes[0] = -50;
      this.colors[7] = 70;
      this.cellCodes[1] = -52;
      if (!Engine.inGame) {
        this.colors[8] = 67;
        this.cellCodes[2] = 25;
      }
    }
    // The focus starts at the highest allowed entry, capped at 5.
    if (cmd == 16) {
      this.prevAnchorY = Engine.coins;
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
          this.itemCount = Engine.levelStats.length;
        }
      }
      updateSlot();
    }
    if (cmd == 8) {
      this.itemCount = this.dataTable.length;
    }
    // This is stored after the switch, so kind always holds the mode of the screen that was just
    // left.
    this.kind = previousMode;
    if (this.colors[4] != -1) {
      prepareScreen(null, null, 0);
      return;
    }
  }

}
