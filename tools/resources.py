#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources and prints the packed table strings.

The art is placeholder: flat images of the sizes the tile files name. Run from the project root:
    python3 tools/resources.py
The printed strings are the packed tables of GameCanvas (TABLES) and BubbleShooterScreen (TABLES);
their plain design is the lists below.
"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------- texts (EN.bin)
TEXTS = {
    0: 'OPTIONS', 1: 'EXIT', 2: 'SOUND', 3: 'OFF', 4: 'ON', 5: 'SELECT', 6: 'MENU', 7: 'BACK',
    8: 'HINT', 9: 'YES', 10: 'NO', 11: 'CONTINUE', 12: 'PLAY', 13: 'RESTART', 14: 'QUIT',
    15: 'PUZZLE', 16: 'ARCADE', 17: 'WORLDS', 18: 'LOADING...', 19: 'WORLD', 20: 'HOW TO PLAY',
    21: 'RECORDS', 22: 'BUBBLES', 23: 'STAGE', 24: 'TIMED', 25: 'LEVEL', 26: 'GAME OVER',
    27: 'MOVES', 28: 'BONUS', 29: 'TIME', 30: 'SCORE', 31: 'CONTROLS', 32: 'SHOTS',
    33: 'SUNRISE', 34: 'MORNING', 35: 'NOON', 36: 'AFTERNOON', 37: 'SUNSET', 38: 'NIGHT',
    39: 'LEFT/RIGHT OR 4/6: AIM\n5 OR FIRE: SHOOT\nUP OR 2: SWAP\n1, 3, 7: ITEMS\nLEFT SOFT KEY: MENU\nRIGHT SOFT KEY: HINT',
    40: 'WELL DONE!', 41: 'LIFE LOST!', 42: 'COMBO X', 43: 'CHAIN X', 44: 'BANK X',
    45: 'AIM, THEN SHOOT: THREE OF A COLOUR POP!', 46: 'ABOUT', 47: 'QUIT THE GAME?',
    48: 'SOUND ON?', 49: 'RESET ALL PROGRESS?', 50: 'RESET THE RECORDS?', 51: 'RESET',
    52: 'THE TEMPLE IS SAVED. THANK YOU FOR PLAYING!', 53: 'PLAY', 54: 'OK',
    55: 'NOT ENOUGH MONEY.', 56: 'BUY', 57: 'SELL', 58: 'SHOP', 59: 'SELECT: BUY',
    60: 'SELECT: SELL', 61: 'NO FREE SLOT.', 62: 'CREDITS',
    63: 'SHOOT BUBBLES AT THE BOARD. THREE OR MORE OF ONE COLOUR POP, AND WHAT HANGS FROM THEM FALLS.',
    64: '', 65: '',
    66: 'CLEAR THE BOARD BEFORE IT REACHES THE BOTTOM.',
    67: 'RESET GAME', 68: 'LEVEL CLEAR!', 69: 'NEW LEVEL OPEN!', 70: 'AIM SPEED', 71: 'SLOW',
    72: 'NORMAL', 73: 'FAST', 74: 'BOARD CLEAR! +500', 75: 'ALL LEVELS DONE!', 76: 'LOCKED',
    77: 'BOMB: BLASTS ITS NEIGHBOURS.', 78: 'ROW BLAST: CLEARS ITS ROW.',
    79: 'COLUMN BLAST: CLEARS ITS COLUMN.', 80: 'FIRE BALL: BURNS THROUGH BUBBLES.',
    81: 'COLOUR BLAST: CLEARS THE COLOURS IT TOUCHES.', 82: 'QUAKE: SHAKES BUBBLES LOOSE.',
    83: 'CLEANER: REMOVES EVERY VINE.', 84: 'HOURGLASS: MORE TIME.', 85: 'IDOL: 10000 POINTS.',
    86: 'GOLD: SPREADS AND PAYS WHEN POPPED.',
    87: '', 88: '', 89: 'HELP',
    90: 'STAGE 1', 91: 'STAGE 2', 92: 'STAGE 3', 93: 'STAGE 4', 94: 'STAGE 5', 95: 'STAGE 6',
    96: 'STAGE 7', 97: 'STAGE 8', 98: 'STAGE 9', 99: 'STAGE 10',
    100: '', 101: '', 102: '', 103: '', 104: '',
    105: 'A BUBBLE SHOOTER.',
    106: 'BUBBLES OF ONE COLOUR POP IN THREES.', 107: 'A MARKED BUBBLE TAKES THREE HITS.',
    108: 'STONE: ONLY FALLS.', 109: 'VINE: GROWS ON ITS NEIGHBOURS.', 110: 'CLEANER: REMOVES VINES.',
    111: 'GOLD: SPREADS, PAYS MONEY.', 112: 'IDOL: 10000 POINTS.', 113: 'COLUMN BLAST.',
    114: 'ROW BLAST.', 115: 'BOMB: BLASTS ITS NEIGHBOURS.', 116: 'COLOUR BLAST.',
    117: 'QUAKE: SHAKES BUBBLES LOOSE.', 118: 'HOURGLASS: MORE TIME.',
    119: 'FIRE BALL: BURNS THROUGH.', 120: 'ARMOUR: THREE HITS.', 121: 'ANCHOR: HOLDS THE BOARD.',
}

# ---------------------------------------------------------------- GameCanvas tables
# One screen: [back command, left label, right label, title, body, flags] + entry texts.
# FLAGS: 2 no wrap, 4 logo banner, 8 reversed keys, 16 no wrap-around, 32 focus fixed,
# 64 fresh press, 256 left soft key only, 0x200 no background.
SCREENS = {
    0: ([5, 5, -1, -1, -1, 4], [12, 21, 0, 89, 1], [15, 27, 1, 2, 5]),   # main menu (rebuilt)
    1: ([0, 5, 7, 0, -1, 0], [], [0]),                                   # options (rebuilt)
    2: ([0, 5, 7, 89, -1, 0], [20, 22, 31, 46, 62], [6, 8, 7, 9, 31]),   # help
    3: ([-7, 5, -1, 6, -1, 0], [11, 13, 0, 14], [-7, -6, 1, -26]),       # in-game menu
    4: ([-5, 5, -1, 6, -1, 0], [11, 14], [-5, -8]),                      # interrupted load
    5: ([0, 9, 10, -1, 47, 256], [], [-3]),                              # exit?
    6: ([2, 54, -1, 20, 63, 0], [], [2]),                                # how to play
    7: ([2, 54, -1, 31, 39, 2], [], [2]),                                # controls
    8: ([2, 54, 7, 22, 106, 0], [], [2]),                                # bubble guide
    9: ([2, 54, -1, 46, 105, 0], [], [2]),                               # about
    10: ([0, 54, -1, -1, -1, 0], [], [0]),
    11: ([-24, 9, 10, -1, 48, 256], [], [-9]),                           # sound?
    12: ([0, 54, -1, -1, -1, 0], [], [0]),                               # (shared with 30)
    13: ([0, 54, -1, -1, -1, 0], [], [0]),
    14: ([0, 54, -1, -1, -1, 0], [], [0]),
    15: ([0, 5, 7, 12, -1, 0], [15, 24, 16], [17, 16, 22]),              # play
    16: ([15, 5, 7, 24, -1, 0], [33, 34, 35, 36, 37, 38], [-16] * 6),    # timed levels
    17: ([15, 5, 7, 17, -1, 0], [19] * 10, [-18] * 10),                  # worlds
    18: ([17, 5, 7, 15, -1, 0], [25] * 10, [-17] * 10),                  # levels of a world
    19: ([-25, 54, -1, 26, -1, 0], [], [-25]),                           # timed results
    20: ([-15, -1, 53, -1, -1, 0], [], [-20]),                           # shop
    21: ([20, 54, 7, -1, -1, 0], [], [-19]),                             # shop item detail
    22: ([15, 5, 7, 16, -1, 0], list(range(90, 100)), [-23] * 10),      # arcade stages
    23: ([20, 54, -1, 58, 55, 0], [], [20]),                             # not enough money
    24: ([20, 54, -1, 58, 61, 0], [], [20]),                             # no free slot
    25: ([1, 9, 10, 67, 49, 256], [], [-21]),                            # reset game?
    26: ([27, 9, 10, 21, 50, 256], [], [-22]),                           # reset records?
    27: ([0, 51, 7, 21, -1, 0], [], [26]),                               # records
    28: ([0, 54, -1, -1, -1, 0], [], [0]),
    29: ([-32, 54, -1, -1, 52, 0], [], [-27]),                           # ending
    30: ([0, 54, -1, -1, -1, 0], [], [0]),
    31: ([2, 54, -1, 62, -1, 4], [], [2]),                               # credits (logo page)
}
SCREEN_OFFSETS = [207, 344, 284, 182, 108, 368, 416, 464, 448, 408, 456, 424, 352, 194, 376, 226,
                  244, 306, 139, 440, 119, 400, 266, 258, 298, 360, 384, 100, 392, 432, 352, 92]
GUIDE_KINDS = [2, 1, 7, 10, 12, 13, 8, 9, 15, 24, 16, 11, 14, 17, 18, 25]     # guideKinds (31)
GUIDE_TEXTS = list(range(106, 122))                                           # guideTexts (0)
SHOP_KINDS = [24, 15, 9, 17, 16, 11, 12, 14, 8, 13]                            # shopKinds
SHOP_PRICES = [300, 400, 400, 600, 500, 500, 700, 800, 1000, 900]              # shopPrices
SHOP_TEXTS = list(range(77, 87))                                              # shopTexts (49)
# dx, dy of the hex neighbours: pairs 0-5 for plain rows, 2-7 for alternate rows (neighbourOffsets)
HEX = [-1, -1, -1, 1, -1, 0, 1, 0, 0, -1, 0, 1, 1, -1, 1, 1]

# ---------------------------------------------------------------- BubbleShooterScreen tables
# levelTable: stage * 5 + round; low nibble the map "N.map", high nibble the variant (0-2).
LEVEL_TABLE = [((r % 3) << 4) | (s % 10) for s in range(10) for r in range(5)]
HEAT_GAINS = [6, 6, 5, 5, 5, 4, 4, 4, 3, 3]
SHAMANS_3 = [0, 1, 2]      # offset 0
SHAMANS_2 = [0, 2]         # offset 55


def pack_ints(tables, bits=12):
    """GameCanvas.unpackTable: count, bit width, values; a negative v is stored as mask - v."""
    mask = (1 << bits) - 1
    size = max(o + 2 + len(v) for o, v in tables.items())
    chars = [0] * size
    used = {}
    for o, vals in tables.items():
        cells = [len(vals), bits] + [v if v >= 0 else mask - v for v in vals]
        for i, c in enumerate(cells):
            assert used.get(o + i, c) == c, ('overlap', o)
            used[o + i] = c
            chars[o + i] = c
    return chars


def pack_bytes(tables):
    """BubbleShooterScreen.readPackedBytes: length, then the bytes (as chars)."""
    size = max(o + 1 + len(v) for o, v in tables.items())
    chars = [0] * size
    for o, vals in tables.items():
        chars[o] = len(vals)
        for i, v in enumerate(vals):
            chars[o + 1 + i] = v & 0xff
    return chars


def java_string(chars):
    # \u000a, \u000d, \u0022 and \u005c would end or break a Java literal: they get plain escapes
    plain = {10: '\\n', 13: '\\r', 34: '\\"', 92: '\\\\'}
    return '"' + ''.join(plain.get(c, '\\u%04x' % c) for c in chars) + '"'


def check_room(tables):
    offs = sorted(tables)
    for a, b in zip(offs, offs[1:]):
        assert a + 2 + len(tables[a]) <= b, ('table at %d runs into %d' % (a, b))


# ---------------------------------------------------------------- binary writers
def png(name, w, h, colour=(128, 128, 128), tiles=None):
    """A flat image; tiles (x, y, w, h, colour) paint flat blocks for sheets of many tiles."""
    px = [[colour] * w for _ in range(h)]
    for (tx, ty, tw, th, c) in tiles or []:
        for y in range(ty, ty + th):
            for x in range(tx, tx + tw):
                px[y][x] = c
    raw = b''.join(b'\0' + bytes(v for p in row for v in p) for row in px)
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')
    write(name, data)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def tiles_dat(name, width, height, tiles):
    """SpriteSet.readTiles: count, width, height, then per tile offsetX, offsetY, w, h, image, anchorX, anchorY."""
    out = struct.pack('>iii', len(tiles), width, height)
    for t in tiles:
        out += struct.pack('>iiiiiii', *t)
    write(name, out)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def ani_dat(name, seqs):
    """SpriteSet.load: count byte; per sequence name, frame time, end mode, frames, labels."""
    out = struct.pack('>b', len(seqs))
    for (sname, delay, mode, frames) in seqs:
        out += utf(sname) + struct.pack('>hhB', delay, mode, len(frames)) + bytes(frames) + b'\0'
    write(name, out)


def strip(n, w, h):
    """n tiles of w x h side by side in image 0, offsets 0."""
    return [(0, 0, w, h, 0, i * w, 0) for i in range(n)]


COLOURS = [(200, 40, 40), (40, 160, 40), (40, 80, 220), (230, 210, 40), (200, 60, 200),
           (40, 200, 210)]


def puzzle_map(world, level):
    """Board.loadLevel: three ints, then per column nine cell bytes and one queue byte.

    Rows of one colour, each next to rows of other colours, cleared from the bottom row up, one
    shot a row; the queue holds the colours in that order. Later worlds add a row, hint marks
    (negative: flagged), idols (8) and hourglasses (14) at the row ends, stones (7) and marked
    bubbles (64 + colour: active) hanging under the ends of the bottom row.
    """
    colours = min(6, 1 + world)
    rows = 1 + (level - 1) // 3 + (world - 1) // 5
    cells = [[0] * 9 for _ in range(10)]
    queue = []
    for r in range(rows - 1, -1, -1):
        colour = 1 + (r + world + level) % colours
        for x in range(10):
            cells[x][r] = colour
        queue.append(colour)
    if world >= 2:
        for x in range(1, 4):
            cells[x][rows - 1] = -cells[x][rows - 1]
    if world >= 3:
        cells[0][rows] = 7
    if world >= 5:
        cells[9][rows] = 64 + cells[9][rows - 1]
    if world >= 4:
        cells[0][0] = 8
    if world >= 6:
        cells[9][0] = 14
    queue = (queue * 10)[:10]
    out = struct.pack('>iii', world, level, rows)
    for x in range(10):
        out += bytes(c & 0xff for c in cells[x]) + bytes([queue[x]])
    return out


def arcade_map(stage):
    """Board.buildBoard: columns, rows, one more int, then each column's cells, rows used from the last.

    1 keeps the random colour, 0 is a hole, 24 a bomb, 25 an anchor; 40-44 become a special kind
    by the round's variant (BubbleShooterScreen.specialBubbleTable). Later stages bring more.
    """
    height = 10
    specials = [24, 42, 40, 41, 43, 44][:1 + min(stage, 5)]
    cells = [[1] * height for _ in range(10)]
    for r in range(height):
        for i, code in enumerate(specials):
            if (r + i) % 3 == 0:
                cells[(r * 3 + i * 4 + stage) % 10][r] = code
        if stage >= 3 and r % 4 == 1:
            cells[(r + stage) % 10][r] = 0
    if stage >= 6:
        cells[0][height - 5] = 25
        cells[9][height - 5] = 25
    out = struct.pack('>iii', 10, height, stage)
    for x in range(10):
        out += bytes(cells[x])
    return out


def main():
    os.makedirs(OUT, exist_ok=True)
    # keys for MicroEmulator's default phone: soft keys -6/-7, arrows -1..-4, select -5
    keys = ['-6=1', '-7=2', '-3=3', '-3=8', '-4=4', '-4=9', '-1=5', '-1=12', '-2=6', '-5=7',
            '-5=13', '52=3', '52=8', '54=4', '54=9', '50=5', '50=12', '56=6', '53=7', '53=13',
            '49=14', '51=15', '55=16', '42=12']
    write('keys.properties', ('%d\n' % len(keys) + '\n'.join(keys) + '\n').encode())
    # sine of 0..87 degrees in 1/256; scaleVector's length factor less 256 for 1 + (s/256)^2
    sin = bytes(min(255, int(round(math.sin(math.radians(d)) * 256))) for d in range(88))
    div = bytes(int(round(256 * math.sqrt((256 + j) / 256.0))) - 256 for j in range(257))
    write('mathtables.dat', struct.pack('>h', 88) + sin + struct.pack('>h', 257) + div)
    count = max(TEXTS) + 1
    out = struct.pack('>h', count)
    for i in range(count):
        b = TEXTS.get(i, '').encode('utf-8')
        out += struct.pack('>h', len(b)) + b
    write('EN.bin', out)
    glyphs = 83   # GameCore.glyphSet
    png('menufont0.png', glyphs * 5, 7, (255, 255, 255))
    png('menufont1.png', 1, 1)
    png('menufont2.png', 1, 1)
    tiles_dat('menufont.dat', 5, 7, strip(glyphs, 5, 7))
    png('hudfont.png', 15 * 5, 7, (255, 255, 0))
    tiles_dat('hudfont.dat', 5, 7, strip(15, 5, 7))
    png('cursor.png', 3 * 8, 8, (0, 255, 0))
    tiles_dat('cursor.dat', 8, 8, strip(3, 8, 8))
    png('arrows.png', 3 * 8, 8, (255, 200, 0))
    tiles_dat('arrows.dat', 8, 8, strip(3, 8, 8))
    # pieces: kind k is sequence k-1 and tile k-1, 14 x 14; kinds 1-6 get their own colours
    cell = 14
    sheet = [(i * cell, 0, cell, cell, COLOURS[i] if i < 6 else (90 + 4 * i, 90, 120 - 2 * i))
             for i in range(32)]
    png('pieces0.png', 32 * cell, cell, tiles=sheet)
    png('pieces1.png', 1, 1)
    png('pieces2.png', 1, 1)
    tiles_dat('pieces.dat', cell, cell, strip(32, cell, cell))
    ani_dat('pieces_ani.dat', [('piece%d' % (i + 1), 100, 1, [i]) for i in range(32)])
    # effects, 8 x 8: tile 0 sparkle, 1 coin, 2 dust, 3 fire, 4 select, 5-7 fiery trail, 8-10 shamans
    fx = ['sparkles', 'coin', 'dust', 'fire', 'select1', 'fiery1', 'fiery2', 'fiery3',
          'shaman1_a', 'shaman2_a', 'shaman3_a']
    fxc = [(255, 255, 255), (255, 215, 0), (150, 120, 90), (255, 90, 0), (0, 255, 0),
           (255, 140, 0), (255, 100, 0), (200, 60, 0), (120, 60, 200), (80, 80, 80), (60, 160, 60)]
    png('effects0.png', len(fx) * 8, 8, tiles=[(i * 8, 0, 8, 8, c) for i, c in enumerate(fxc)])
    png('effects1.png', 1, 1)
    png('effects2.png', 1, 1)
    tiles_dat('effects.dat', 8, 8, strip(len(fx), 8, 8))
    ends = {'sparkles': 0, 'dust': 0}
    ani_dat('effects_ani.dat', [(n, 100, ends.get(n, 1), [i, i, i, i] if n in ends else [i])
                                for i, n in enumerate(fx)])
    # aim pointer: one tile per 5 degrees from 0 to 85
    png('pointer0.png', 18 * 16, 16, (230, 230, 230))
    png('pointer1.png', 1, 1)
    png('pointer2.png', 1, 1)
    tiles_dat('pointer.dat', 16, 16, strip(18, 16, 16))
    png('launcherbase.png', 40, 24, (110, 80, 50))
    png('limitbar.png', 10 * (cell + 1) + cell // 2, 2, (255, 0, 0))
    png('splash1.png', 120, 80, (200, 200, 255))
    png('splash2.png', 120, 80, (255, 200, 200))
    png('logo.png', 120, 40, (204, 170, 0))
    write('title', bytes(range(16)))
    for w in range(1, 11):
        for l in range(1, 11):
            write('%d%d.map' % (w, l), puzzle_map(w, l))
    for n in range(10):
        write('%d.map' % n, arcade_map(n))

    gc = {0: GUIDE_TEXTS, 31: GUIDE_KINDS, 49: SHOP_TEXTS, 61: [], 74: HEX}
    for s, (head, entries, _) in SCREENS.items():
        gc[SCREEN_OFFSETS[s]] = head + entries
    check_room(gc)
    print('GameCanvas TABLES =', java_string(pack_ints(gc)))
    print('GameCanvas screenCommands =', '{' + ', '.join('{' + ', '.join(map(str, SCREENS[s][2])) + '}'
                                                       for s in range(32)) + '}')
    print('GameCanvas shopKinds =', SHOP_KINDS, 'shopPrices =', SHOP_PRICES)
    bs = {0: SHAMANS_3, 4: LEVEL_TABLE, 55: SHAMANS_2, 58: HEAT_GAINS}
    print('BubbleShooterScreen TABLES =', java_string(pack_bytes(bs)))


if __name__ == '__main__':
    main()
