/*
 * Keeps a hex-offset grid of bubble cells (10 columns by 9 rows), with every other row shifted
 * half a cell, and runs the board side of a bubble shooter. It converts between pixels and cells,
 * traces an aim line to the free cell it stops in, and places a shot piece, clearing the matching
 * neighbours it touches. Flood fill (rebuildGroups) groups connected matching cells, and a
 * depth-first path search (searchPath) finds cells with no link to row 0 so dropPiece can copy
 * them into falling slots. In match mode, resolveGroups sends falling pieces back to groups and
 * schedules placements in timers. loadLayout must run before paint, and reset before paint or
 * update, because they create the buffer, slots, pendingPieces and timer values those methods
 * read.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

////////////////////////////////////////////////
//bubble board
public final class Board {
public int columns; //number of columns
public int rows; //number of rows
public int boardWidth; //columns * (cell width + 1) + half a cell width
public int boardHeight; //rows * (cell height + 1) + 2

public int boardX; //x position of the board,from left to right
public int boardRight; //board x + whole board width
public int boardY; //y position of the board,from top to bottom
public int boardBottom;
/**
 * Row parity that gets the half-cell shift; pushRows flips it so that each row keeps its shift on
 * screen after moving down one row.
 */
private int parity;
/**
 * Game time of the last bonus given by addBonusTime; -1 after reset.
 */
public int lastBonusTick;
/**
 * Copies of pieces falling off the board, one array entry each; null marks a free entry, and
 * update frees an entry once its piece reaches state 1.
 */
public GameCanvas[] slots;
/**
 * Copies of falling pieces flying back to a group in match mode; update frees an entry once its
 * piece reaches state 1.
 */
public GameCanvas[] pendingPieces;
/**
 * Ten records of four ints each: kind, lane, row and due game time; a due time of -1 marks the
 * record idle.
 */
public int[] timers;
public boolean active;
public BubbleShooterScreen game;
public boolean redraw = true;
protected int cellWidth;
protected int cellHeight;
public GameCanvas[] cells;
public Animation[] buttons;
boolean animating;
public Animation fireButton;
public Animation selectButton;
public Animation hintButton;
protected int scrollX;
protected int scrollY;
public int fieryFrame1;
public int fieryFrame2;
public int fieryFrame3;
/**
 * Starting length of groups; rebuildGroups adds 5 each time the array is full.
 */
int groupCapacity;
/**
 * Each entry lists the cell indices (x + y * columns) of one connected group of at least two
 * cells.
 */
int[][] groups;
int groupCount;
/**
 * Scratch list of flooded cell indices; it exists only while rebuildGroups runs.
 */
int[] floodBuffer;
int floodCount;
/**
 * Returns the first frame of the named sequence, or -1 when the sequence is missing (indexOf's -1
 * is passed through) or has no frames.
 */
private static int findSpriteFrame(SpriteSet layout, String name)
{
	int set = layout.indexOf(name);
	if (set != -1)
	{
		Animation sprite = layout.getSequence(set);
		if (sprite.frames.length != 0)
		{
			return sprite.frames[0];
		}
		return -1;
	}
	return set;
}

/**
 * boardWidth is still 0 here, so setOrigin leaves boardRight and boardBottom at the origin until
 * loadLayout sets the size; timers holds zeros until reset fills it with -1.
 */
Board(BubbleShooterScreen game)
{
	useBuffer = true;
	parity = 1;
	fieryFrame1 = -1;
	fieryFrame2 = -1;
	fieryFrame3 = -1;
	quakeDeadline = -1;
	groupCapacity = 10;
	groups = (int[][]) null;
	typeCounts = new int[6];
	this.game = game;
	columns = 10;
	rows = 9;
	int num = columns * rows;
	cells = new GameCanvas[num];
	for (int i = 0; i < num; i++)
	{
		cells[i] = new GameCanvas(this);
	}
	new GameCanvas(this);
	setOrigin(0, 0);
	cellFlags = new int[columns * rows];
	timers = new int[40];
}

/**
 * Spawns particle type 0 at the centre of a cell that has just been cleared.
 */
private void drawCell(int x, int y)
{
	GameCore.spawnParticle(0, columnX(x, y), rowY(y));
}

/**
 * boardRight and boardBottom come from the current size, so their values are only complete once
 * loadLayout has run.
 */
public final void setOrigin(int originX, int originY)
{
	boardX = originX;
	boardY = originY;
	boardRight = boardX + boardWidth;
	boardBottom = boardY + boardHeight;
}

/**
 * Row -1 is treated as row 0. For any other negative row, Java's remainder is 0 or negative (for
 * example, -3 % 2 is -1), so it never equals parity of 1.
 */
public final boolean isAlternateRow(int y)
{
	if (y != -1)
		y = y;
	else
		y = 0;
	if (y % 2 == parity)
	{
		return true;
	}
	return false;
}

/**
 * Each row takes cellHeight + 1 pixels. With cellHeight 16, row 2 is centred at boardY + 8 + 2 +
 * 32 = boardY + 42.
 */
public final int rowY(int number)
{
	return boardY + cellHeight / 2 + number * 1 + number * cellHeight;
}

/**
 * With cellWidth 16, column 3 is centred at boardX + 8 + 3 + 48 = boardX + 59, or 9 pixels further
 * right on a shifted row.
 */
public final int columnX(int x, int y)
{
	int resintX = boardX + cellWidth / 2 + x * 1 + x * cellWidth;
	if (isAlternateRow(y))
	{
		resintX += cellWidth / 2 + 1;
	}
	return resintX;
}

/**
 * Returns {column, row, folds}. With a 178-pixel board, an offset of 200 gives one fold and a
 * mirrored position of 178 - 22 = 156. A point left of the board counts one extra fold. The column
 * is clamped to the board, but the row is not, so callers must handle rows outside it (cellAt
 * returns null for them).
 */
public final int[] cellFromPoint(int x, int y)
{
	int targetroom = x - boardX;
	int roomc = Math.abs(targetroom) / boardWidth;
	int roomx = Math.abs(targetroom) % boardWidth;
	boolean isleft = targetroom < 0;
	// positions beyond the board fold back as if mirrored at its edges
	boolean mirrored = roomc % 2 == 1;
	if (mirrored)
	{
		roomx = boardWidth - roomx;
	}
	// Adds half a row pitch before dividing, so the row is chosen by nearest boundary instead of
	// by plain truncation.
	int smallh = (y - boardY + (cellHeight + 1) / 2) / (cellHeight + 1);
	if (isAlternateRow(smallh))
	{
		roomx -= cellWidth / 2;
	}
	x = roomx / (cellWidth + 1);
	if (x >= columns)
	{
		x = columns - 1;
	}
	if (x < 0)
	{
		x = 0;
	}
	int[] result = new int[3];
	result[0] = x;
	result[1] = smallh;
	if (isleft)
	{
		roomc++;
	}
	result[2] = roomc;
	return result;
}

/**
 * Unlike cellFromPoint, negative offsets fold exactly like positive ones of the same size. With a
 * 178-pixel board, an offset of -30 gives boardX + 30, and an offset of 200 gives boardX + 156.
 */
public final int snapToColumn(int x)
{
	int targetroom = x - boardX;
	if (targetroom < 0)
	{
		targetroom = -targetroom;
	}
	// positions beyond the board fold back as if mirrored at its edges
	boolean mirrored = targetroom / boardWidth % 2 == 1;
	int roomx = targetroom % boardWidth;
	if (mirrored)
	{
		roomx = boardWidth - roomx;
	}
	return roomx + boardX;
}

/**
 * A position off the board counts as kind 0, so asking for type 0 there returns true.
 */
public final boolean isTypeAt(int x, int y, int type)
{
	int kind = 0;
	GameCanvas cell = cellAt(x, y);
	if (cell != null)
	{
		kind = cell.kind;
	}
	if (kind == type)
	{
		return true;
	}
	return false;
}

/**
 * Moves every occupied cell into slots through dropPiece; afterwards the grid holds only empty
 * cells.
 */
final void dropAll()
{
	int num = columns * rows;
	int i = 0;
	while (i < num)
	{
		GameCanvas piec = cells[i];
		if (piec.kind != 0)
		{
			dropPiece(piec);
		}
		i++;
	}
	game.guideActive = true;
	redraw = true;
}

/**
 * The arrays are sized to the grid so that dropAll can place every cell at once.
 */
public final void reset()
{
	pendingPieces = null;
	slots = null;
	System.gc();
	slots = new GameCanvas[columns * rows];
	pendingPieces = new GameCanvas[columns * rows];
	for (int i = 0; i < timers.length; i++)
	{
		timers[i] = -1;
	}
	redraw = true;
	lastBonusTick = -1;
	quakeDeadline = -1;
}

/**
 * Walks from the start point toward the end point and returns {column, row, x, y, folds} for the
 * last free cell passed before a blocked one. A piece of kind 17 passes through occupied cells,
 * while kind 32 stops every piece. The result is null if the first cell reached is blocked. Cells
 * off the board do not update the result.
 */
public final int[] traceAim(int startX, int startY, int endX, int endY, GameCanvas piece)
{
	boolean flag;
	if (piece != null && piece.kind == 17)
	{
		flag = true;
	}
	else
	{
		flag = false;
	}
	int[] distance = new int[2];
	// Positions are kept as pixels times 256 so that fractional steps add up across iterations.
	int yy = startY * 256;
	distance[0] = endX - startX;
	distance[1] = endY - startY;
	GameCore.scaleVector(distance);
	// Each step is the vector from scaleVector multiplied by half a cell on each axis.
	distance[0] *= cellWidth / 2;
	distance[1] *= cellHeight / 2;
	int[] collision = null;
	int xx = startX * 256;
	while (yy > boardY * 256)
	{
		int[] cellinfo = cellFromPoint(xx / 256, yy / 256);
		GameCanvas cell = cellAt(cellinfo[0], cellinfo[1]);
		if (cell != null)
		{
			if (cell.kind != 0 && !flag || cell.kind == 32)
			{
				return collision;
			}
			collision = new int[5];
			collision[0] = cellinfo[0];
			collision[1] = cellinfo[1];
			collision[2] = xx / 256;
			collision[3] = yy / 256;
			collision[4] = cellinfo[2];
		}
		xx += distance[0];
		yy += distance[1];
	}
	// The walk reached the top edge without hitting anything, so the piece sticks to row 0.
	collision[1] = 0;
	return collision;
}

/**
 * With 16 by 16 tiles, the board is 10 * 17 + 8 = 178 pixels wide and 9 * 17 + 2 = 155 pixels
 * high. The off-screen buffer is created at that size.
 */
public final void loadLayout(SpriteSet layout)
{
	cellWidth = layout.getTileWidth(0);
	cellHeight = layout.getTileHeight(0);
	int dotCount = GameCore.pieceSprite.getSequenceCount();
	buttons = new Animation[dotCount];
	for (int i = 0; i < dotCount; i++)
	{
		Animation originalDot = GameCore.pieceSprite.getSequence(i);
		Animation tmpDot = new Animation(GameCore.pieceSprite);
		tmpDot.playSequence(originalDot.getName());
		tmpDot.setPosition(10, 10);
		buttons[i] = tmpDot;
	}
	fireButton = new Animation(GameCore.effectsSprite);
	fireButton.playSequence("fire");
	selectButton = new Animation(GameCore.effectsSprite);
	selectButton.playSequence("select1");
	if (game.mode == 1)
	{
		hintButton = new Animation(GameCore.effectsSprite);
	}
	fieryFrame1 = findSpriteFrame(GameCore.effectsSprite, "fiery1");
	fieryFrame2 = findSpriteFrame(GameCore.effectsSprite, "fiery2");
	fieryFrame3 = findSpriteFrame(GameCore.effectsSprite, "fiery3");
	boardWidth = columns * (cellWidth + 1) + (cellWidth >> 1);
	boardHeight = rows * (cellHeight + 1) + 2;
	boardBottom = boardY + boardHeight;
	buffer = Image.createImage(boardWidth, boardHeight);
}

/**
 * Kind 0 is ignored. Each cell of the given kind is reset and gets a particle, without clearing
 * any neighbours.
 */
final void clearType(int kindToClear)
{
	if (kindToClear != 0)
	{
		for (int r = 0; r < columns; r++)
		{
			for (int c = 0; c < rows; c++)
			{
				GameCanvas cell = cellAt(r, c);
				if (cell.kind == kindToClear)
				{
					cell.reset();
					drawCell(r, c);
				}
			}
		}
		return;
	}
}

private void clearPathFlags()
{
	for (int i = 0; i < cellFlags.length; i++)
	{
		cellFlags[i] = 0;
	}
}

/**
 * Depth-first search over the six hex neighbours. Bit 1 of cellFlags marks visited cells; bit 128
 * marks cells on a path that was found. Mode 1 accepts the start cell whatever its kind, then
 * continues as mode 2, which moves only through empty cells. Mode 3 does the same, then continues
 * as mode 4, which moves only through occupied cells and stops early at cells marked 128 or of
 * kind 25 or 32. As the recursion unwinds, foundX and foundY end up on the start cell's neighbour
 * on the path. They are not set if the start cell is already on targetRow.
 */
private boolean searchPath(int x, int y, int targetRow, int mode)
{
	int index = x + y * columns;
	GameCanvas cell = cellAt(x, y);
	if (cell != null)
	{
		int kind = cell.kind;
		if (mode == 4)
		{
			if (kind == 0)
			{
				return false;
			}
			if ((cellFlags[index] & 128) != 0 || kind == 25 || kind == 32)
			{
				return true;
			}
		}
		else
		{
			if (mode != 2)
			{
				if (mode == 1)
				{
					mode = 2;
				}
				else if (mode == 3)
				{
					mode = 4;
				}
			}
			else
			{
				if (kind != 0)
				{
					return false;
				}
			}
		}
		if ((cellFlags[index] & 1) == 0)
		{
			cellFlags[index] |= 1;
			if (y == targetRow)
			{
				cellFlags[index] |= 128;
				return true;
			}
			if (searchPath(x - 1, y, targetRow, mode))
			{
				foundX = x - 1;
				foundY = y;
				cellFlags[index] |= 128;
				return true;
			}
			if (searchPath(x + 1, y, targetRow, mode))
			{
				foundX = x + 1;
				foundY = y;
				cellFlags[index] |= 128;
				return true;
			}
			// On a shifted row, the neighbours above and below are columns x and x + 1; on other
			// rows they are x - 1 and x.
			if (isAlternateRow(y))
			{
				if (searchPath(x, y + 1, targetRow, mode))
				{
					foundX = x;
					foundY = y + 1;
					cellFlags[index] |= 128;
					return true;
				}
				if (searchPath(x + 1, y + 1, targetRow, mode))
				{
					foundX = x + 1;
					foundY = y + 1;
					cellFlags[index] |= 128;
					return true;
				}
				if (searchPath(x, y - 1, targetRow, mode))
				{
					foundX = x;
					foundY = y - 1;
					cellFlags[index] |= 128;
					return true;
				}
				if (searchPath(x + 1, y - 1, targetRow, mode))
				{
					foundX = x + 1;
					foundY = y - 1;
					cellFlags[index] |= 128;
					return true;
				}
			}
			else
			{
				if (searchPath(x - 1, y + 1, targetRow, mode))
				{
					foundX = x - 1;
					foundY = y + 1;
					cellFlags[index] |= 128;
					return true;
				}
				if (searchPath(x, y + 1, targetRow, mode))
				{
					foundX = x;
					foundY = y + 1;
					cellFlags[index] |= 128;
					return true;
				}
				if (searchPath(x - 1, y - 1, targetRow, mode))
				{
					foundX = x - 1;
					foundY = y - 1;
					cellFlags[index] |= 128;
					return true;
				}
				if (searchPath(x, y - 1, targetRow, mode))
				{
					foundX = x;
					foundY = y - 1;
					cellFlags[index] |= 128;
					return true;
				}
			}
		}
	}
	return false;
}

/**
 * Returns the empty cell next to the group from which empty cells lead down to the bottom row, or
 * null if no cell of the group has such a path.
 */
private GameCanvas findHintCell(int group)
{
	clearPathFlags();
	for (int i = 0; i < groups[group].length; i++)
	{
		if (searchPath(groups[group][i] % columns, groups[group][i] / columns, rows - 1, 1))
		{
			return cellAt(foundX, foundY);
		}
	}
	return (GameCanvas) null;
}

/**
 * After three ints that are skipped, the file is read column by column: one byte per row, then one
 * byte into flags, which must hold at least columns entries. A negative byte sets flagged and is
 * made positive, and 64 or more sets active and is reduced by 64. For example, -70 gives flagged,
 * active, kind 6.
 */
public final void loadLevel(String levelPath, int[] flags)
{
	parity = 1;
	try
	{
		DataInputStream ins = GameCore.openResource(levelPath);
		ins.readInt();
		ins.readInt();
		ins.readInt();
		for (int f = 0; f < columns; f++)
		{
			for (int i = 0; i < rows; i++)
			{
				GameCanvas tmp = cellAt(f, i);
				if (tmp != null)
				{
					int cellValue = ins.readByte();
					boolean flag;
					if (cellValue < 0)
					{
						flag = true;
					}
					else
					{
						flag = false;
					}
					if (flag)
					{
						cellValue = -cellValue;
					}
					boolean lock;
					if (cellValue >= 64)
					{
						lock = true;
						cellValue -= 64;
					}
					else
					{
						lock = false;
					}
					tmp.setActive(lock);
					tmp.setType(cellValue);
					tmp.flagged = flag;
					tmp.placeAtCell(f, i);
				}
			}
			flags[f] = ins.readByte();
		}
		rebuildGroups();
		ins.close();
	}
	catch (Throwable t)
	{
		// a missing or truncated level keeps what was read so far
	}
	redraw = true;
	return;
}

public int lastType;
/**
 * Shakes for 500 ms. update shakes again 7 s later unless pushRows clears quakeDeadline first.
 */
private void startShake()
{
	shaking = true;
	quakeStop = GameCore.getGameTime() + 500;
	quakeDeadline = GameCore.getGameTime() + 7000;
	shakeOffset = 1;
}

private boolean shaking;
private int shakeOffset;
private int quakeDeadline;
private int quakeStop;
/**
 * A position off the board returns true without doing anything.
 */
final boolean tryCellAction(int x, int y, int act)
{
	GameCanvas cell = cellAt(x, y);
	if (cell != null)
	{
		return cell.interact(x, y, act);
	}
	return true;
}

public final GameCanvas cellAt(int x, int y)
{
	if (y >= 0 && y < rows)
	{
		if (x >= 0 && x < columns)
		{
			return cells[x + y * columns];
		}
	}
	return null;
}

/**
 * Match state during one placePiece call: -1 means no loose match yet, an index of 0 or more is
 * one remembered loose match, and -2 means a clear has started.
 */
private int pendingSlot;
/**
 * A matching neighbour that belongs to a group clears the whole group and any remembered loose
 * match. A first loose match is only remembered. A second one clears both, so two loose neighbours
 * plus the new piece make three. After that, each further match is cleared directly.
 */
private void mergeInto(int x, int y, GameCanvas active)
{
	GameCanvas cell = cellAt(x, y);
	if (cell != null && cell.canMergeWith(active))
	{
		int groupindex = cell.groupIndex;
		if (groupindex >= 0)
		{
			if (groups[groupindex] != null)
			{
				for (int i = 0; i < groups[groupindex].length; i++)
				{
					clearIndex(groups[groupindex][i], 1);
				}
				groups[groupindex] = null;
			}
			if (pendingSlot >= 0)
			{
				clearIndex(pendingSlot, 1);
			}
			pendingSlot = -2;
		}
		else
		{
			if (pendingSlot == -1)
			{
				pendingSlot = x + y * columns;
			}
			else if (pendingSlot >= 0)
			{
				clearIndex(pendingSlot, 1);
				applyCellEffect(x, y, 1);
				pendingSlot = -2;
			}
			else if (pendingSlot == -2)
			{
				applyCellEffect(x, y, 1);
			}
		}
	}
}

/**
 * Checks the six hex neighbours. sideColumn is the diagonal column for the rows above and below,
 * which depends on whether the row is shifted.
 */
final GameCanvas placePiece(int x, int y, GameCanvas active, boolean noanim)
{
	pendingSlot = -1;
	mergeInto(x, y - 1, active);
	mergeInto(x - 1, y, active);
	mergeInto(x + 1, y, active);
	mergeInto(x, y + 1, active);
	int sideColumn;
	if (isAlternateRow(y))
	{
		sideColumn = x + 1;
		mergeInto(x + 1, y - 1, active);
	}
	else
	{
		mergeInto(x - 1, y - 1, active);
		sideColumn = x - 1;
	}
	mergeInto(sideColumn, y + 1, active);
	GameCanvas cell = cellAt(x, y);
	cell.setType(active.kind);
	// With noanim set or after a clear, the placed piece is cleared too. A kind 17 piece resets
	// comboStreak; any other kind extends it.
	if (noanim || pendingSlot == -2)
	{
		applyCellEffect(x, y, 1);
		if (active.kind == 17)
		{
			game.comboStreak = 0;
		}
		else
		{
			game.comboStreak += 1;
		}
	}
	else
	{
		lastType = cell.kind;
		cell.interact(x, y, 3);
		if (cell.isMovable())
		{
			game.comboStreak = 0;
		}
		// Landing in either of the two bottom rows starts a shake.
		if (y >= rows - 2)
		{
			startShake();
		}
	}
	redraw = true;
	return cell;
}

/**
 * groupIndex is -1 for unvisited and -2 for visited but not matching. Any other value is the
 * index of the group that holds the cell.
 */
private boolean flood(int x, int y, GameCanvas active)
{
	// Marking -2 before testing means each cell is examined at most once per flood. Matching cells
	// take the current groupCount and are appended to floodBuffer.
	GameCanvas cell = cellAt(x, y);
	if (cell != null && cell.groupIndex == -1)
	{
		cell.groupIndex = -2;
		if (cell.canMergeWith(active))
		{
			cell.groupIndex = groupCount;
			floodBuffer[floodCount] = x + y * columns;
			floodCount++;
			flood(x, y - 1, active);
			flood(x - 1, y, active);
			flood(x + 1, y, active);
			flood(x, y + 1, active);
			if (isAlternateRow(y))
			{
				flood(x + 1, y - 1, active);
				flood(x + 1, y + 1, active);
				return true;
			}
			flood(x - 1, y - 1, active);
			flood(x - 1, y + 1, active);
			return true;
		}
		return false;
	}
	return false;
}

public int[] cellFlags;
int foundX;
int foundY;
/**
 * Each occupied cell that is not yet in a group starts a flood. Cells already in a group keep
 * their index and are skipped by flood. For example, three connected matching cells become one
 * group of length 3, each cell with that group's index.
 */
public final void rebuildGroups()
{
	groups = (int[][]) null;
	groups = new int[groupCapacity][];
	int maxLen = cells.length;
	floodBuffer = new int[cells.length];
	for (int i = 0; i < maxLen; i++)
	{
		cells[i].groupIndex = -1;
	}
	groupCount = 0;
	for (int x1 = 0; x1 < columns; x1++)
	{
		for (int y1 = 0; y1 < rows; y1++)
		{
			if (cellAt(x1, y1).kind != 0)
			{
				// Cells rejected by the last flood are set back to unvisited so they can match a
				// different start cell.
				for (int x = 0; x < maxLen; x++)
				{
					GameCanvas piece = cells[x];
					if (piece.groupIndex == -2)
					{
						piece.groupIndex = -1;
					}
				}
				floodCount = 0;
				flood(x1, y1, cellAt(x1, y1));
				if (floodCount > 1)
				{
					if (groupCount >= groups.length)
					{
						int[][] tmp = groups;
						groupCapacity += 5;
						groups = new int[groupCapacity][];
						System.arraycopy(tmp, 0, groups, 0, tmp.length);
					}
					groups[groupCount] = null;
					groups[groupCount] = new int[floodCount];
					System.arraycopy(floodBuffer, 0, groups[groupCount], 0, floodCount);
					groupCount = groupCount + 1;
				}
				else if (floodCount == 1)
				{
					cellAt(x1, y1).groupIndex = -1;
				}
			}
		}
	}
	floodBuffer = null;
}

/**
 * Acts 2 and 5 spawn a particle at the cell's column and cursorY and clear only this cell. Any
 * other act also calls tryCellAction with the same act on the six neighbours. The position must be
 * on the board.
 */
private void applyCellEffect(int x, int y, int act)
{
	GameCanvas cell = cellAt(x, y);
	boolean flag = false;
	if (act == 2 || act == 5)
	{
		flag = true;
	}
	if (flag)
	{
		GameCore.spawnParticle(0, cell.column, cell.cursorY);
	}
	if (cell.kind != 0)
	{
		game.onHit(cell);
		cell.reset();
		drawCell(x, y);
		if (!flag)
		{
			tryCellAction(x, y - 1, act);
			tryCellAction(x - 1, y, act);
			tryCellAction(x + 1, y, act);
			tryCellAction(x, y + 1, act);
			if (isAlternateRow(y))
			{
				tryCellAction(x + 1, y - 1, act);
				tryCellAction(x + 1, y + 1, act);
			}
			else
			{
				tryCellAction(x - 1, y - 1, act);
				tryCellAction(x - 1, y + 1, act);
			}
		}
	}
	redraw = true;
}

/**
 * Takes mapData[mapRow + x * mapRowWidth] for each column. mapRow counts down and wraps to
 * mapRowWidth - 1, and a mapped value of -1 leaves the cell unchanged. Without map data, it picks
 * types under mode 1, then sets mode to 2.
 */
private void restoreRow(int y)
{
	if (mapData != null)
	{
		int src = mapRow;
		for (int x = 0; x < columns; x++)
		{
			int val = BubbleShooterScreen.mapSpecialBubble(mapData[src], mapVariant);
			src += mapRowWidth;
			GameCanvas cell = cellAt(x, y);
			if (val != -1)
			{
				cell.setType(val);
			}
		}
		mapRow -= 1;
		if (mapRow == -1)
		{
			mapRow = mapRowWidth - 1;
		}
	}
	else
	{
		game.mode = 1;
		for (int x = 0; x < columns; x++)
		{
			cellAt(x, y).setType(game.pickBubbleType(0));
		}
		game.mode = 2;
	}
	return;
}

/**
 * Fills the first usedrows rows with picked types and empties the rest. In mode 2 it then lays map
 * rows over them from usedrows - 1 up to row 0 before groups are rebuilt.
 */
public final void buildBoard(int usedrows)
{
	parity = 1;
	for (int y = 0; y < rows; y++)
	{
		for (int x = 0; x < columns; x++)
		{
			GameCanvas cell = cellAt(x, y);
			if (cell != null)
			{
				if (y < usedrows)
				{
					cell.setType(game.pickBubbleType(0));
				}
				else
				{
					cell.reset();
				}
				cell.placeAtCell(x, y);
			}
		}
	}
	if (game.mode == 2)
	{
		String mapFileName = BubbleShooterScreen.getMapFileName(GameCore.arcadeStage, GameCore.arcadeRound);
		mapVariant = BubbleShooterScreen.getLevelHigh(GameCore.arcadeStage, GameCore.arcadeRound);
		String s1 = "t0.map";
		if (mapFileName != s1)
		{
			DataInputStream ins = GameCore.openResource(mapFileName);
			try
			{
				// Map file: a row count, a row width, one int that is skipped, then row count
				// times width bytes. On any read error mapData becomes null and restoreRow falls
				// back to picked types.
				int rows = ins.readInt();
				mapRowWidth = ins.readInt();
				int len = rows * mapRowWidth;
				mapData = new byte[len];
				ins.readInt();
				for (int i = 0; i < len; i++)
				{
					mapData[i] = ins.readByte();
				}
				ins.close();
			}
			catch (Throwable t)
			{
				mapData = null;
			}
			mapRow = mapRowWidth - 1;
			for (int i = usedrows - 1; i >= 0; i--)
			{
				restoreRow(i);
			}
		}
		else
		{
			mapData = null;
		}
	}
	rebuildGroups();
	redraw = true;
}

// shifts every row down by one and fills the top row; true when the bottom row was already taken
public final boolean pushRows(boolean solidRow)
{
	// Parity flips before the bottom-row check, so a true result still leaves parity flipped.
	parity = 1 - parity;
	for (int x = 0; x < columns; x++)
	{
		if (cellAt(x, rows - 1).kind != 0)
		{
			return true;
		}
	}
	boolean nearBottom = false;
	// Rows move from the bottom up, so each row copies the row above before that row is
	// overwritten.
	for (int y = rows - 1; y >= 0; y--)
	{
		boolean warnRow;
		if (y != rows - 3)
		{
			warnRow = false;
		}
		else
		{
			warnRow = true;
		}
		for (int x = 0; x < columns; x++)
		{
			// Any piece on the third row from the bottom starts a shake. If there is none, the
			// shake and the pending quake are cancelled after the loop.
			if (warnRow && cellAt(x, y).kind != 0)
			{
				nearBottom = true;
				startShake();
			}
			boolean created = false;
			GameCanvas piece;
			if (y == 0)
			{
				if (!solidRow)
				{
					piece = new GameCanvas(this);
					piece.setType(game.pickBubbleType(0));
				}
				else
				{
					piece = new GameCanvas(this);
					piece.setType(32);
				}
				created = true;
			}
			else
			{
				piece = cellAt(x, y - 1);
			}
			if (created)
			{
				// A new top piece starts one row above the board and slides into row 0 over 1000.
				piece.placeAtCell(x, y - 1);
			}
			piece.moveTo(x, y, 1000);
			piece.placeAtCell(x, y);
			if (x >= 0 && x < columns && y >= 0 && y < rows)
			{
				cells[x + y * columns] = piece;
			}
		}
	}
	if (!nearBottom)
	{
		shaking = false;
		quakeDeadline = -1;
		quakeStop = -1;
	}
	if (!solidRow)
	{
		if (game.mode == 2)
		{
			restoreRow(0);
		}
		// A row 1 piece with no path of occupied cells to row 0 gets the row 0 cell above it
		// filled with kind 1 + randomInt(5), so it stays anchored.
		for (int x = 0; x < columns; x++)
		{
			if (cellAt(x, 1).kind != 0)
			{
				clearPathFlags();
				if (!searchPath(x, 1, 0, 3))
				{
					int kind = 1 + GameCore.randomInt(5);
					cellAt(x, 0).setType(kind);
				}
			}
		}
	}
	for (int y = 0; y < rows; y++)
	{
		for (int x = 0; x < columns; x++)
		{
			GameCanvas piece = cellAt(x, y);
			if (piece.kind != 0)
			{
				piece.interact(x, y, 6);
			}
		}
	}
	rebuildGroups();
	return false;
}

/**
 * Kind 25 never falls. Other pieces get a copy in a free slot that moves over 200: kind 32 rises
 * to y 0 with easing 0, and the rest fall to boardBottom with easing 1. The original cell is
 * always reset.
 */
public final void dropPiece(GameCanvas piece)
{
	if (slots != null && piece.kind != 25)
	{
		GameCanvas slot = slots[allocSlot(slots, piece)];
		slot.setType(piece.kind);
		int targetY = boardBottom;
		int direction = 1;
		if (slot.kind == 32)
		{
			direction = 0;
			targetY = 0;
		}
		slot.startMove(slot.column, targetY, 200);
		slot.setEasing(direction);
	}
	piece.reset();
}

/**
 * Returns false while any cell is movable. Otherwise it runs act 2 on kind 24, act 5 on kinds 15
 * and 9, and act 24 on kind 25 in row 0, then returns true.
 */
public final boolean prepareNextRound()
{
	int num = columns * rows;
	int i = 0;
	while (i < num)
	{
		GameCanvas piec = cells[i];
		if (piec.isMovable())
		{
			return false;
		}
		i++;
	}
	int y = 0;
	while (y < rows)
	{
		int x = 0;
		while (x < columns)
		{
			GameCanvas piec = cellAt(x, y);
			if (piec.kind == 24 || piec.kind == 15 || piec.kind == 9)
			{
				int act = 5;
				if (piec.kind == 24)
				{
					act = 2;
				}
				piec.interact(x, y, act);
			}
			if (y == 0 && piec.kind == 25)
			{
				piec.interact(x, y, 24);
			}
			x++;
		}
		y++;
	}
	return true;
}

/**
 * Clears every cell of the same kind as this one when that kind is 1 to 6.
 */
final void triggerCell(int x, int y)
{
	GameCanvas cell = cellAt(x, y);
	if (cell != null)
	{
		int cellKind = cell.kind;
		if (cellKind >= 1 && cellKind <= 6)
		{
			clearType(cellKind);
		}
	}
}

/**
 * row must be on the board, since cellAt returns null elsewhere.
 */
final int countInRow(int row)
{
	int count = 0;
	for (int x = 0; x < columns; x++)
	{
		if (cellAt(x, row).kind != 0)
		{
			count++;
		}
	}
	return count;
}

/**
 * The kind is read after interact, so a kind changed by interact decides whether the cell is
 * cleared.
 */
final void explodeAt(int x, int y, int act)
{
	tryCellAction(x, y, act);
	GameCanvas cell = cellAt(x, y);
	if (cell != null)
	{
		if (cell.kind != 32)
		{
			applyCellEffect(x, y, act);
		}
	}
	return;
}

/**
 * For example, index 23 on 10 columns is column 3, row 2.
 */
private void clearIndex(int index, int act)
{
	applyCellEffect(index % columns, index / columns, act);
}

/**
 * First drops every piece below row 0 that has no path of occupied cells to row 0, then rebuilds
 * the groups. In match mode, for each colour that has a group with a reachable hint cell, it needs
 * at least three falling slots of that colour not in state 2. Those slots are redirected to the
 * largest groups, and one timer record is scheduled per group served. Returns true when any record
 * was scheduled.
 */
public final boolean resolveGroups(boolean matchmode)
{
	clearPathFlags();
	for (int y = 1; y < rows; y++)
	{
		for (int x = 0; x < columns; x++)
		{
			GameCanvas piece = cells[x + y * columns];
			if (piece.kind != 0)
			{
				for (int i = 0; i < cellFlags.length; i++)
				{
					// Keeping only bit 128 lets later searches stop early at cells already found
					// anchored.
					cellFlags[i] &= 128;
				}
				if (searchPath(x, y, 0, 3))
				{
					x++;
				}
				else
				{
					dropPiece(piece);
				}
			}
		}
	}
	int outputCount = 0;
	rebuildGroups();
	if (matchmode)
	{
		GameCanvas activeAim = new GameCanvas(this);
		int[] startIndices = new int[groupCount];
		outputCount = 0;
		for (int color = 1; color <= 6; color++)
		{
			int index = findNextGroup(color, -1);
			if (index != -1)
			{
				activeAim.setType(color);
				int inputCount = 0;
				for (int j = 0; j < slots.length; j++)
				{
					GameCanvas piece = slots[j];
					if (piece != null && piece.canMergeWith(activeAim) && piece.state != 2)
					{
						inputCount = inputCount + 1;
					}
				}
				if (inputCount >= 3)
				{
					int k = 0;
					do
					{
						startIndices[k] = index;
						index = findNextGroup(color, index);
						k = k + 1;
					}
					while (index != -1);
					// largest groups first
					for (int l = 1; l < k; l++)
					{
						int target = startIndices[l];
						int m = l - 1;
						while (m >= 0)
						{
							int compare = startIndices[m];
							boolean swap;
							if (groups[target].length != groups[compare].length)
							{
								if (groups[target].length > groups[compare].length)
								{
									swap = true;
								}
								else
								{
									swap = false;
								}
							}
							else if (target > compare)
							{
								swap = true;
							}
							else
							{
								swap = false;
							}
							if (!swap)
							{
								break;
							}
							startIndices[m + 1] = startIndices[m];
							m -= 1;
						}
						startIndices[m + 1] = target;
					}
					// Serves at most inputCount / 3 groups. The first group gets the remainder: 7
					// pieces and 3 groups give 2 groups, with 7 / 2 + 1 = 4 pieces for the first
					// and 3 for the second.
					int group_size = k;
					int ballgroup = ((inputCount / 3));
					if (group_size > ballgroup)
					{
						group_size = ballgroup;
					}
					int splitCount = inputCount / group_size + inputCount % group_size;
					if (game.shotCount < splitCount)
					{
						game.shotCount = splitCount;
					}
					int visited = 0;
					int groupIndex = 0;
					int p = 0;
					while (p < slots.length)
					{
						GameCanvas piece = slots[p];
						if (piece != null && piece.canMergeWith(activeAim) && piece.state != 2)
						{
							int slot = allocSlot(pendingPieces, piece);
							GameCanvas aim = pendingPieces[slot];
							slots[p] = null;
							GameCanvas target = findHintCell(startIndices[groupIndex]);
							// The pivot lies a third of the board height below the piece, capped
							// at nine tenths of the board height, and the piece then flies to the
							// hint cell over 1750.
							int dist = aim.cursorY + boardHeight / 3;
							int limit = boardHeight - boardHeight / 10;
							if (dist > limit)
							{
								dist = limit;
							}
							aim.setPivot(aim.column, dist);
							aim.startMove(target.column, target.cursorY, 1750);
							aim.setEasing(0);
					visited++;
							// When a group's share is complete, a record places that colour at the
							// hint cell when the flight ends. outputCount selects the record, and
							// timers has room for ten.
							if (visited == splitCount)
							{
								timers[outputCount * 4 + 1] = target.lane;
								timers[outputCount * 4 + 2] = target.cellRows;
								timers[outputCount * 4 + 0] = color;
								timers[outputCount * 4 + 3] = GameCore.getGameTime() + 1750;
								outputCount = outputCount + 1;
								groupIndex = groupIndex + 1;
								visited = 0;
								splitCount = inputCount / group_size;
							}
						}
						p++;
					}
				}
			}
		}
		game.moveCount += outputCount;
	}
	if (outputCount > 0)
	{
		game.update();
		game.dropWait = true;
		game.animating = true;
		game.bonusCombo = game.bonusCombo + 1;
	}
	if (outputCount > 0)
	{
		return true;
	}
	return false;
}

/**
 * Returns the next group after last whose first cell has the given kind and which has a hint cell,
 * or -1.
 */
private int findNextGroup(int color, int last)
{
	for (int i = last + 1; i < groupCount; i++)
	{
		int j = groups[i][0];
		if (cells[j].kind == color && findHintCell(i) != null)
		{
			return i;
		}
	}
	return -1;
}

/**
 * Fills the first null entry with a new copy of seed and returns its index, or -1 if there is
 * none.
 */
private int allocSlot(GameCanvas[] a, GameCanvas seed)
{
	int y = -1;
	int i = 0;
	while (i < a.length)
	{
		if (a[i] == null)
		{
			y = i;
			break;
		}
		i++;
	}
	if (y != -1)
	{
		a[y] = new GameCanvas(this);
		a[y].copyFrom(seed);
	}
	return y;
}

private Image buffer;
private boolean useBuffer;
public final void paint(Graphics g)
{
	// In the first 50 ms of every 100, the view moves by plus or minus 1 pixel, and the sign flips
	// on each such paint.
	if (shaking && GameCore.getGameTime() % 100 < 50)
	{
		g.translate(shakeOffset, shakeOffset);
		shakeOffset = -shakeOffset;
	}
	int num = cells.length;
	Graphics g2;
	// The cells' markers are drawn into the buffer only when redraw is set. scrollX and scrollY
	// hold the negated origin while that happens and are reset to zero afterwards.
	if (redraw)
	{
		if (useBuffer)
		{
			g2 = buffer.getGraphics();
			g2.setColor(0, 0, 0);
			g2.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
			scrollX = -boardX;
			scrollY = -boardY;
		}
		else
		{
			g2 = g;
		}
	}
	else
	{
		g2 = g;
	}
	if (redraw || !useBuffer)
	{
		for (int i = 0; i < num; i++)
		{
			if (cells[i] != null)
			{
				cells[i].paintMarkers(g2);
			}
		}
	}
	redraw = false;
	scrollX = 0;
	scrollY = 0;
	if (useBuffer)
	{
		// Anchor 0x14 is Graphics.TOP | Graphics.LEFT.
		g.drawImage(buffer, boardX, boardY, 0x14);
	}
	for (int i = 0; i < num; i++)
	{
		if (cells[i] != null)
		{
			boolean flag = false;
			flag |= animating;
			cells[i].paintBadges(g, flag);
		}
	}
	for (int i = 0; i < slots.length; i++)
	{
		GameCanvas piece = slots[i];
		if (piece != null)
		{
			piece.paintMarkers(g);
			piece.paintBadges(g, false);
		}
	}
	// All aim paths are drawn before any pending piece, so every piece appears on top of every
	// path.
	for (int i = 0; i < pendingPieces.length; i++)
	{
		GameCanvas piece = pendingPieces[i];
		if (piece != null)
		{
			piece.paintAim(g);
		}
	}
	for (int i = 0; i < pendingPieces.length; i++)
	{
		GameCanvas piece = pendingPieces[i];
		if (piece != null)
		{
			piece.paintMarkers(g);
		}
	}
	if (shaking)
	{
		// Cancels the whole translation, including the shake, before the shake's end time is
		// checked.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		if (quakeStop < GameCore.getGameTime())
		{
			shaking = false;
		}
	}
}

/**
 * Adds 10 s to nextDropTime at most once per 10 s. With lastBonusTick at 5000, a call at 12000
 * adds nothing, because 15000 is still later.
 */
final void addBonusTime()
{
	int forgive = 10000;
	boolean recent = (lastBonusTick + forgive > GameCore.getGameTime());
	if (!recent)
	{
		game.nextDropTime += forgive;
		lastBonusTick = GameCore.getGameTime();
	}
}

/**
 * Order: button animations, shake, cells, falling slots, pending pieces, then due timer records. A
 * record that fires places its piece with noanim, so the piece clears at once with its matches,
 * and resolveGroups runs again.
 */
public final void update()
{
	int i = 0;
	for (; i < buttons.length; i++)
	{
		Animation dot = buttons[i];
		dot.advance(false);
	}
	fireButton.advance(false);
	selectButton.advance(false);
	boolean animated = false;
	if (shaking)
	{
		if (quakeStop >= GameCore.getGameTime())
		{
			if (GameCore.getGameTime() % 100 < 50)
			{
				shakeOffset = -shakeOffset;
				redraw = true;
			}
		}
		else
		{
			shaking = false;
		}
	}
	else if (quakeDeadline != -1 && quakeDeadline < GameCore.getGameTime())
	{
		startShake();
	}

	// A stall seen in the previous call forces one more full redraw.
	if (game.stalled)
	{
		redraw = true;
	}

	game.stalled = false;
	int maxPending = columns * rows;
	for (i = 0; i < maxPending; i++)
	{
		GameCanvas piece = cells[i];
		piece.update();

		if (piece.state == 2)
		{
			game.stalled = true;
		}
	}
	game.guideActive = false;
	for (int s = 0; s < slots.length; s++)
	{
		GameCanvas slot = slots[s];
		if (slot != null)
		{
			slot.update();
			if (slot.state == 1)
			{
				game.onBubbleLanded(slot);
				slots[s] = null;
			}
			else
			{
		// guideActive stays true while any slot piece is still moving.
		game.guideActive = true;
			}
		}
	}
	game.dropWait = false;
	for (int p = 0; p < pendingPieces.length; p++)
	{
		GameCanvas aim = pendingPieces[p];
		if (aim != null)
		{
			aim.update();
			if (aim.state != 1)
			{
		game.dropWait = true;
			}
			else
			{
				pendingPieces[p] = null;
			}
		}
	}
	for (int t = 0; t < 10; t++)
	{
		if (timers[t * 4 + 3] != -1 && timers[t * 4 + 3] < GameCore.getGameTime())
		{
			int kind = timers[t * 4 + 0];
			int lane = timers[t * 4 + 1];
			int row = timers[t * 4 + 2];
			GameCanvas piece = new GameCanvas(this);
			piece.setType(kind);
			placePiece(lane, row, piece, true);
			timers[t * 4 + 3] = -1;
			animated = true;
		}
	}
	if (animated)
	{
		resolveGroups(true);
	}
	if (game.mode == 2)
	{
		// Counts movable cells per kind into typeCounts[kind - 1], which expects kinds 1 to 6.
		for (int type = 0; type < typeCounts.length; type++)
		{
			typeCounts[type] = 0;
		}
		totalCount = 0;
		for (int c = 0; c < cells.length; c++)
		{
			GameCanvas cell = cells[c];
			if (cell.isMovable())
			{
				typeCounts[cell.kind - 1]++;
				totalCount++;
			}
		}
	}
}

// true when no bubble but the kind 32 ceiling is left
final boolean isCleared()
{
	for (int i = 0; i < cells.length; i++)
	{
		if (cells[i].kind != 0 && cells[i].kind != 32)
		{
			return false;
		}
	}
	return true;
}

/**
 * Per-kind counts of movable cells, filled by update only in mode 2.
 */
public int[] typeCounts;
public int totalCount;
byte[] mapData;
/**
 * Distance in mapData between one column's entries and the next; map rows run from 0 to
 * mapRowWidth - 1.
 */
int mapRowWidth;
/**
 * Map row that restoreRow reads next; it counts down and wraps.
 */
int mapRow;
int mapVariant;
}
