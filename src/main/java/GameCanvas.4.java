/*
 * Paints overlays for one board piece and builds full-screen menu and information panels. Board
 * overlays sit at board.snapToColumn(column) and cursorY, each shifted by board.scrollX and
 * board.scrollY. paintAim draws a three-frame trail behind a moving piece, paintMarkers draws
 * currentLayer plus edge copies or neighbour sub-tiles, and paintBadges draws the fire and select
 * buttons above them. paintPanel reads a descriptor from colors and a panel type from anchorX,
 * draws a fixed layout for some types, and otherwise lists string rows, scrolling when they don't
 * fit. Board, colors, cellCodes and the Game statics must be set before any paint call.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a piece's aim trail, its markers and badges on the board, and the full-screen
 * menu and information panels.
 */
public final class GameCanvas {
    public static int defaultSize = 64;
    /**
     * Picks which markers are painted: 24 is drawn by paintBadges instead of paintMarkers, 32 adds
     * edge copies and 25 adds neighbour sub-tiles.
     */
    protected int kind;
    protected boolean active;
    protected int column;
    protected int cursorY;
    /**
     * Board lane of the piece, used for the edge and neighbour checks in paintMarkers.
     */
    protected int lane;
    /**
     * Board row for the neighbour checks in paintMarkers; paintPanel also uses it as the title's y
     * position and to place the title divider.
     */
    protected int cellRows;
    protected int centerX;
    /**
     * paintAim draws only when this is 2; in paintPanel it indexes levelIndex and marks the
     * highlighted piece slot.
     */
    protected int state;
    protected int mode;
    protected boolean flagged;
    private Board board;
    private int anchorX2;
    /**
     * paintAim uses it as the earlier y for the trail direction; paintPanel uses it as the
     * selected row when the list scrolls.
     */
    int prevAnchorY;
    Animation currentLayer;
    /**
     * Panel descriptor: index 1 asks for an overlay, 3 is a title string id or -1, 4 is a header
     * flag (-1 for none), 5 holds style values, and from index 6 on each entry is the string id of
     * one list row.
     */
    int[] colors;
    /**
     * Per-row codes; on blocked rows, -50 and -52 append an extra string to the row text.
     */
    int[] cellCodes;
    int flags;
    boolean hasPivot;
    boolean finished;
    int cachedTargetX;
    /**
     * Panel type that selects the layout in paintPanel; it is also passed to drawLabel for rows
     * that are not blocked.
     */
    int anchorX;
    int anchorY;
    int easing;
    /**
     * Selected slot index for panel types 20 and 21.
     */
    int alpha;
    /**
     * Number of rows in the panel list; 0 means no list is drawn.
     */
    int anchorY2;
    /**
     * Earlier x of the piece for the trail; equal to noEvent when there is no earlier position.
     */
    int lastEvent;
    int[] levelIndex;
    int[][] primaryGrid;
    int[][] secondaryGrid;
    byte[] byteBuffer;
    int[] indices;
    private static int noEvent;
    private static int soundIndex;
    private static Sound[] sounds;
    private static Sound currentSound;
    private static int lastSoundPos;
    private static SpriteSet arrowSprites;
    short[] frameShorts;

    /**
     * Draws three effect frames behind the piece, pointing back toward lastEvent and prevAnchorY.
     * The difference vector goes through Game.scaleVector and is then scaled by the width of
     * fieryFrame1 over 512. For example, a scaled vector of (256, 0) with a tile width of 8 gives
     * a 4 px step, so the frames sit at drawX-12, drawX-8 and drawX-4.
     */
    public final void paintAim(Graphics graphics) {
        // Draws only in state 2 when an earlier position exists, and never when hasPivot and
        // finished are both set.
        if (state == 2 && lastEvent != noEvent && (!hasPivot || !finished)) {
            int drawX = board.snapToColumn(column) + board.scrollX;
            int drawY = cursorY + board.scrollY;
            int[] offsets = new int[2];
            offsets[0] = drawX - lastEvent;
            offsets[1] = drawY - prevAnchorY;
            // A zero vector would stack every frame on the piece, and a negative fieryFrame1 means
            // there is no trail frame, so both cases skip drawing.
            if ((offsets[0] != 0 || offsets[1] != 0) && board.fieryFrame1 >= 0) {
                Game.scaleVector(offsets);
                SpriteSet effects = Game.effectsSprite;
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
        int centerY = Game.screenHeight >> 1;
        int bannerY = 1;
        if (colors != null) {
            // Divider y: under the title by default, or 110% of the image height plus 1 with a
            // banner (an image 40 px high gives 45); a -1 title id removes the divider.
            int titleBottom = cellRows * 2 + Game.lineHeight;
            if (colors[5] == 4 && Game.image != null) {
                titleBottom = Game.image.getHeight() * 110 / 100 + 1;
            } else {
                // With no banner, bannerY drops to an eighth of the screen height; for list panels
                // it is recomputed before the rows are drawn.
                bannerY = Game.screenHeight / 8;
            }
            if (colors[3] == -1) {
                titleBottom = -1;
            }
            graphics.setColor(4460868);
            graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            graphics.setColor(13412864);
            if (titleBottom != -1) {
                graphics.drawLine(0, titleBottom, Game.screenWidth, titleBottom);
            }
            // Starts as the full row count; scrolling turns it into the end index of the visible
            // window.
            int rowCount = anchorY2;
            // Each row gets 5 px of spacing, which is subtracted once from list heights for the
            // last row.
            int rowHeight = Game.lineHeight + 5;
            if (colors[5] == 4 && Game.image != null) {
                graphics.drawImage(Game.image, (Game.screenWidth - Game.image.getWidth()) / 2, bannerY, 0);
                // For example, on a 320 px screen with a 40 px image, bannerY becomes 41 and
                // centerY becomes 41 + (288-41)/2 = 164.
                bannerY += Game.image.getHeight();
                centerY = bannerY + (Game.screenHeight * 9 / 10 - bannerY) / 2;
            } else if (colors[3] != -1) {
                Game.drawString(graphics, Game.getString(colors[3]), 0, cellRows, 1);
            }
            int panelType = anchorX;
            int needsRows = 1;
            // Type 8 shows a piece preview a sixth of the way down the screen, with sequence
            // levelIndex[state]-1 and currentLayer added when that value is 1. Arrow sprites sit
            // 30% in from each side, and the left one is drawn with the flag set to true.
            if (panelType == 8) {
                int iconY = Game.screenHeight / 6;
                Game.pieceAnim.setPosition(centerX, iconY);
                Game.pieceAnim.selectSequence(levelIndex[state] - 1, -1);
                Game.pieceAnim.paint(graphics);
                if (levelIndex[state] == 1) {
                    currentLayer.setPosition(centerX, iconY);
                    currentLayer.paint(graphics);
                }
                int sideMargin = Game.screenWidth * 3 / 10;
                if (arrowSprites != null) {
                    if (iconY == -1) {
                        iconY = Game.screenHeight >> 1;
                    }
                    int labelY = iconY - (arrowSprites.getTileHeight(0) >> 1);
                    arrowSprites.paint(graphics, 0, sideMargin, labelY, true);
                    arrowSprites.paint(graphics, 0, Game.screenWidth - sideMargin - arrowSprites.getTileWidth(0), labelY, false);
                }
            }
            // Type 27 joins three label and value pairs with line breaks. It first passes a null
            // Graphics to drawWrapped and uses the return value as the text height, then draws the
            // text centred vertically.
            if (panelType == 27) {
                String text = new StringBuffer().append(Game.getString(25)).append("\n").append(Game.statusLine1).append("\n")
                        .append(Game.getString(23)).append("\n").append(Game.statusLine2).append("\n").append(Game.getString(24))
                        .append("\n").append(Game.statusLine3).toString();
                int textHeight = Game.drawWrapped(null, text, 5, 0, 3, Game.screenWidth, true, 0, 0);
                Game.drawWrapped(graphics, text, 5, Game.screenHeight / 2 - textHeight / 2, 3, Game.screenWidth, true, 0, 0);
            }
            // Types 31, 19, 20 and 21 keep needsRows at 1, so the row list is skipped. Every other
            // type sets it to 0, which here means the list below is drawn.
            if (panelType != 31) {
                if (panelType != 19) {
                    if (panelType != 20 && panelType != 21) {
                        // The background is painted only outside a game or for type 29, and never
                        // when colors[5] has the 0x200 bit set.
                        if ((!Game.inGame || panelType == 29) && (colors[5] & 0x200) == 0) {
                            Game.paintBackground(graphics);
                        }
                        needsRows = 0;
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                        // The level number is drawn at the right edge; the returned x, less 5,
                        // places effectAnim beside it.
                        int titleX = Game.drawString(graphics, new StringBuffer().append("").append(Game.levelNumber).toString(),
                                Game.screenWidth, cellRows, 8) - 5;
                        Game.effectAnim.setPosition(titleX, cellRows + 2);
                        Game.effectAnim.paint(graphics);
                        int headerY = cellRows * 2 + Game.lineHeight;
                        int headerH = Game.lineHeight * 2;
                        graphics.setColor(7816192);
                        graphics.fillRect(0, headerY, Game.screenWidth, headerH);
                        graphics.setColor(11167232);
                        graphics.drawRect(0, headerY, Game.screenWidth, headerH);
                        int headerTextY = headerY + Game.lineHeight / 2;
                        Game.drawString(graphics, Game.getString(58), 0, headerTextY, 1);
                        int gap = Game.screenHeight / 16;
                        if (panelType != 20) {
                            if (panelType == 21) {
                                // Type 21 is a detail view of slot alpha. It shows the piece icon
                                // from byteBuffer[alpha], the effect icon, the anchorY value and
                                // the description string indices[alpha], with a footer label that
                                // is 59 or 60 depending on flags bit 2.
                                int footerH = Game.lineHeight * 2;
                                int footerY = Game.screenHeight - footerH - Game.lineHeight * 2;
                                int iconIndex = byteBuffer[alpha] - 1;
                                graphics.setColor(7816192);
                                graphics.fillRect(0, footerY, Game.screenWidth, footerH);
                                int bandY = headerY + headerH;
                                graphics.setColor(11167232);
                                graphics.drawRect(0, footerY, Game.screenWidth, footerH);
                                graphics.setColor(4460868);
                                graphics.fillRect(0, bandY, Game.screenWidth, footerY - bandY);
                                int titleY = bandY + Game.lineHeight / 2;
                                int slotW = Game.screenWidth / 10;
                                int iconX = 5 + slotW / 2;
                                int iconRowY = titleY + Game.lineHeight / 2;
                                Game.pieceAnim.setPosition(iconX, iconRowY);
                                Game.pieceAnim.selectSequence(iconIndex, -1);
                                Game.pieceAnim.paint(graphics);
                                Animation effect = Game.effectAnim;
                                int iconX2 = iconX + slotW;
                                effect.setPosition(iconX2, iconRowY);
                                int valueX = iconX2 + slotW;
                                Game.effectAnim.paint(graphics);
                                Game.drawText(graphics, new StringBuffer().append("").append(anchorY).toString(), valueX, titleY);
                                int statY = titleY + Game.lineHeight * 3 / 2;
                                Game.drawWrapped(graphics, Game.getString(indices[alpha]), 5, statY, 3, Game.screenWidth, false, 0, 0);
                                int labelIndex = 59;
                                if ((flags & 2) != 0) {
                                    labelIndex = 60;
                                }
                                Game.drawString(graphics, Game.getString(labelIndex), Game.screenWidth, footerY + Game.lineHeight / 2, 1);
                            }
                        } else {
                            // Type 20 is a 2 by 5 grid of ten slots. cursorY is reused here as the
                            // count of revealed slots: an unlockProgress of 12 gives 3, so slots 0
                            // to 2 show pieces and the rest show '?'.
                            int row = 0;
                            cursorY = Game.unlockProgress / 5 + 1;
                            // Slots are 5/3 of a piece tile wide, and the leftover width is split
                            // into six gaps. With a 240 px screen and 24 px tiles, slots are 40 px
                            // and gapX is 6; on a 320 px screen gapY is (160-80)/8 = 10, so the
                            // grid band is 110 px.
                            int slotSize = Game.pieceSprite.getTileWidth(0) * 5 / 3;
                            int gapX = (Game.screenWidth - slotSize * 5) / 6;
                            int gapY = (Game.screenHeight / 2 - slotSize * 2) / 8;
                            int blockH = (slotSize + gapY) * 2 + gapY;
                            graphics.setColor(7816192);
                            int bandTop = headerY + headerH + gap;
                            int cellY = bandTop + gapY;
                            graphics.fillRect(0, bandTop, Game.screenWidth, blockH);
                            int bandTop2 = bandTop;
                            graphics.setColor(11167232);
                            graphics.drawRect(0, bandTop2, Game.screenWidth, blockH);
                            // Measures the '?' glyph so it can be centred in empty slots.
                            int indexOf = Game.charMap.indexOf(63);
                            int glyphW = Game.font.getTileWidth(indexOf);
                            int glyphH = Game.lineHeight;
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
                                        Game.pieceAnim.selectSequence(byteBuffer[cellIndex] - 1, -1);
                                        Game.pieceAnim.setPosition(cellCx, cellCy);
                                        Game.pieceAnim.paint(graphics);
                                    } else {
                                        Game.drawChar(graphics, '?', cellCx - glyphW / 2, cellCy - glyphH / 2);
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
                            int baseX = centerX - (slotSize * Game.pieceSlots.length + gapX * (Game.pieceSlots.length - 1)) / 2;
                            int bandY2 = cellY + gap;
                            int bandH = slotSize + gapY * 2;
                            graphics.setColor(7816192);
                            graphics.fillRect(0, bandY2, Game.screenWidth, bandH);
                            graphics.setColor(11167232);
                            graphics.drawRect(0, bandY2, Game.screenWidth, bandH);
                            for (int item = 0; item < Game.pieceSlots.length; item++) {
                                graphics.setColor(6697728);
                                graphics.fillRect((slotSize + gapX) * item + baseX, bandY2 + gapY, slotSize, slotSize);
                                graphics.setColor(4465169);
                                graphics.drawRect((slotSize + gapX) * item + baseX, bandY2 + gapY, slotSize, slotSize);
                                int itemValue = Game.pieceSlots[item];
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
                                    Game.pieceAnim.selectSequence(itemValue - 1, -1);
                                    Game.pieceAnim.setPosition(itemCx, itemCy);
                                    Game.pieceAnim.paint(graphics);
                                } else {
                                    Game.drawChar(graphics, '?', itemCx - glyphW / 2, itemCy - glyphH / 2);
                                }
                            }
                            if (mode == 2) {
                                int markerY = bandY2 + gapY + slotSize / 2;
                                Game.cursorSprite.paint(graphics, 0, baseX - slotSize / 2, markerY, false);
                                Game.cursorSprite.paint(graphics, 2, Game.screenWidth - baseX + slotSize / 2, markerY, false);
                            }
                        }
                    }
                } else {
                    // Type 19 lists five label and value lines two line heights apart, centred on
                    // the screen. With 16 px lines on a 320 px screen they start at 160-80 = 80.
                    String[][] rows = new String[5][];
                    rows[0] = new String[]{Game.getString(27), new StringBuffer().append("").append(Game.levelTable).toString()};
                    rows[1] = new String[]{Game.getString(32), new StringBuffer().append("").append(Game.specialBubbleTable).toString()};
                    rows[2] = new String[]{Game.getString(28), new StringBuffer().append("").append(Game.timeWeights).toString()};
                    rows[3] = new String[]{Game.getString(29), new StringBuffer().append("").append(TextUtil.formatTime(Game.pendingPoints, false)).toString()};
                    rows[4] = new String[]{Game.getString(30), new StringBuffer().append("").append(Game.fillTarget).toString()};
                    int top = Game.screenHeight / 2 - rows.length * Game.lineHeight * 2 / 2;
                    Game.drawString(graphics, Game.getString(26), 0, cellRows, 1);
                    int rowIndex = 0;
                    graphics.setColor(13412864);
                    int dividerY = cellRows * 2 + Game.lineHeight;
                    graphics.drawLine(0, dividerY, Game.screenWidth, dividerY);
                    for (; rowIndex < rows.length; rowIndex++) {
                        Game.drawString(graphics, new StringBuffer().append(rows[rowIndex][0]).append(" ").append(rows[rowIndex][1]).toString(), 0,
                                top, 1);
                        top += Game.lineHeight * 2;
                    }
                }
            }
            if (needsRows == 0) {
                int listHeight = 0;
                if (anchorY2 != 0) {
                    // For example, 4 rows at a 15 px line height give a 20 px rowHeight and a 75
                    // px list; the limit is 60% of the screen height.
                    listHeight = anchorY2 * rowHeight - 5;
                    int maxHeight = Game.screenHeight * 6 / 10;
                    // Too many rows to fit: show a scrolling window around the selected row.
                    if (listHeight > maxHeight) {
                        // Shows as many rows as fit. The down arrow appears unless the selected
                        // row is the last one. Once the selection passes the window, firstRow
                        // shifts so the selection is the last visible row: 10 rows, 6 fitting and
                        // selection 8 give rows 3 to 8 and an up arrow.
                        rowCount = maxHeight / rowHeight;
                        listHeight = rowCount * rowHeight - 5;
                        if (prevAnchorY != anchorY2 - 1) {
                            drawArrows(graphics, -1, Game.screenHeight * 9 / 10, -1);
                        }
                        if (prevAnchorY >= rowCount) {
                            firstRow = prevAnchorY - rowCount + 1;
                            rowCount += firstRow;
                            drawArrows(graphics, Game.screenHeight * 33 / 40, -1, -1);
                        }
                    }
                    // Centres the list on centerY.
                    bannerY = centerY - listHeight / 2;
                }
                // With a header, the rows start one row height below the y returned by drawHeader
                // instead of being centred.
                if (colors[4] != -1) {
                    bannerY = rowHeight + drawHeader(graphics, null, listHeight);
                }
                if (rowCount != 0) {
                    while (firstRow < rowCount) {
                        String text = Game.getString(colors[firstRow + 6]);
                        int rowH;
                        // Blocked rows are drawn with -1 in place of the panel type. Code -50
                        // appends string 3 or 4 depending on Game.inputLocked, and -52 appends
                        // string 71 plus messageVariant.
                        if (isBlockedAt(firstRow)) {
                            if (cellCodes[firstRow] == -50) {
                                StringBuffer buffer = new StringBuffer().append(text).append(" ");
                                int suffix;
                                if (!Game.inputLocked) {
                                    suffix = 0;
                                } else {
                                    suffix = 1;
                                }
                                text = buffer.append(Game.getString(3 + suffix)).toString();
                            }
                            if (cellCodes[firstRow] == -52) {
                                text = new StringBuffer().append(text).append(" ").append(Game.getString(71 + Game.messageVariant)).toString();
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
            Game.paintOverlay(graphics);
        }
    }

}
