#!/usr/bin/env python3
"""Writes the placeholder resources the game reads from its jar root into src/main/resources:
blank sprites, silent sounds, placeholder text and plain level tables (no real text, art or sound).
Run: python3 tools/make_resources.py"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# Packs in resource-id order with their entry sizes (GameCanvas.spritePackName/packSize/packOffset).
PACKS = [('SPRITES_GAMELOFT', [41848]),
         ('SPRITES_COMMON', [63710, 10950, 71859, 158248, 68159, 26490, 195393, 4432, 25243, 50278, 9689,
                             364, 9464, 151781, 502, 1371, 18176, 16354, 2518, 749, 123922]),
         ('SPRITES_BG', [803]), ('SPRITES_MENU', [29365, 997, 9135]), ('SPRITES_COUNTDOWN', [38304, 16777]),
         ('SPRITES_COMBINE', [27099]), ('SPRITES_BUBBLES', [42156, 9117, 17820]),
         ('SPRITES_SAILORFROG', [13540, 1537]), ('SPRITES_CONSTELLATIONS', [6993, 310, 1853]),
         ('SPRITES_ILLUMINATE', [23432]), ('SPRITES_PITSTOP', [1165, 38066]),
         ('SPRITES_FRACTIONS', [91453, 10822, 36237]), ('SPRITES_YESORNO', [82100]), ('SPRITES_DOMINO', [111478]),
         ('STRINGS', [29676, 31956, 32827, 30833, 31898, 30076, 31542]), ('SPRITES_INTRO', [384892, 28459]),
         ('SPRITES_GRADE', [4526, 5373]), ('SPRITES_STRESS', [6546, 1234]), ('SPRITES_NUMBERS', [30919]),
         ('SPRITES_ESCAPE', [24985]),
         ('COMMON_GAMESOUNDS', [87, 4044, 849, 605, 277, 2084, 4844, 123, 123, 154, 2532, 304, 351, 413, 4844,
                                4844, 4844, 309, 721, 1257])]


def u16(n):
    return struct.pack('<H', n)


def sprite(chars, parts):
    # Sprite's little-endian layout: one 0x0 glyph (so no palette or pixels are needed), zeroed part
    # records, chars of one part each plus their boxes, 20 one-tick frames, 10 one-frame sequences.
    return (bytes(6) + u16(1) + bytes(3) + u16(parts) + bytes(4 * parts) + u16(chars) + b'\1\0\0\0' * chars
            + bytes(4 * chars) + u16(20) + b'\0\1\0\0\0' * 20 + u16(10) + b'\1\0\0\0' * 10)


FONT, SMALL = sprite(191, 26), sprite(16, 1)  # text maps chars up to 190, digits use records 16-25


def midi(n):  # one second of MIDI with no notes, zero-padded to n bytes (MicroEmulator's WAV player
    # never reports itself realized, which would stall GameCanvas.setVolume; its MIDI player does)
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 5) + b'\x81\x40\xff\x2f\0').ljust(n, b'\0')


texts = ['T%d' % i for i in range(738)]
for i in (228, 231, 232, 624):
    texts[i] += ' %1'  # replaced by GameCanvas.replaceFirst
texts[196] += ' X.X.X'  # About: the version goes here
texts[595] = '99'  # game 23's word count: its words are strings 496-594
offsets, pos = [], 0
for t in texts:
    offsets.append(pos)
    pos += len(t) + 1
# GameCanvas.readArchiveString: number width 2, count, offsets (big-endian), 0-terminated ASCII strings
STRINGS = (bytes([2]) + struct.pack('>%dH' % (len(texts) + 1), len(texts), *offsets)
           + b''.join(t.encode('ascii') + b'\0' for t in texts))

# Value table (id 15): header length 8, row length 16, % factors, then one row per game screen 15-29.
VALUES = struct.pack('>251H', *([0, 8, 16, 150, 50, 110, 120, 130, 0, 120, 50]
                                + [3, 2, 1, 3, 2, 1, 40, 100, 2000, 1000, 6000, 3000, 0, 0, 0, 0] * 15))

# levels: (offset, count, big-endian type, value or values by level) per table; the rest stays 0. A table
# looked up by level + 1 through thresholds gives one value when the thresholds are all 0, and follows the
# level when they rise (THRESHOLDS: 1 to 99, one a level).
THRESHOLDS, LEVELS = list(range(1, 100)), range(100)
STARS = [2 + i // 25 for i in range(99)]  # game 22's star count - 1, and its reveal offset: none revealed
levels = bytearray(13469)
for off, n, t, v in [(98, 98, 'b', 3), (196, 98, 'b', 20), (294, 98, 'b', 10), (392, 98, 'b', 60),  # game 24
                     (490, 98, 'h', 200), (686, 98, 'h', 50),
                     (1766, 100, 'b', 3), (1966, 100, 'b', 3), (2066, 100, 'b', 2),  # game 16
                     # game 22: star count - 1 from 2 to 5, all of them hidden, 0 to 3 decoys
                     (2166, 99, 'b', THRESHOLDS), (2265, 99, 'b', STARS), (2364, 99, 'b', STARS),
                     (2463, 99, 'b', [i // 25 for i in range(99)]),
                     (2662, 100, 'b', 1), (2762, 100, 'h', 30), (3062, 100, 'b', 2), (3162, 100, 'b', 3),  # game 20
                     (4262, 100, 'b', 3), (4462, 100, 'b', 1), (4562, 100, 'b', 1), (4662, 100, 'b', 9),  # game 19
                     (4862, 100, 'b', 2), (4962, 100, 'b', 20), (5062, 100, 'b', 60), (5162, 100, 'b', 40),  # game 29
                     (5262, 100, 'b', 1), (5362, 100, 'b', 2), (5462, 100, 'b', 2), (5762, 100, 'b', 3),
                     (7161, 99, 'b', 1), (7260, 99, 'b', 6), (7359, 99, 'b', 3), (7458, 99, 'b', 3),  # game 18
                     (7557, 99, 'b', 1), (7656, 99, 'b', 1),
                     (7755, 100, 'b', 3), (7855, 100, 'b', 3), (7955, 100, 'b', 3), (8055, 100, 'h', 1000),  # game 26
                     (8255, 12, 'b', [1 + 9 * i for i in range(12)]), (8267, 12, 'b', 4), (8279, 12, 'i', 3000),  # game 28,
                     (8327, 12, 'b', [0, 0, 0, 0, 10, 20, 30, 40, 50, 60, 70, 80]),  # its '*'/'#' chance from level 28
                     (8789, 100, 'b', 3), (8889, 100, 'b', 3), (9089, 100, 'b', 50), (9189, 100, 'b', 1),  # game 23
                     (9289, 100, 'b', 10),
                     (9489, 100, 'b', 4), (9589, 100, 'b', 1),  # game 27
                     # game 25 (items, groups, question: kinds, colours, groups, motions; kinds 0 and 1, motions 1-7)
                     (9789, 100, 'b', [2 + i * 14 // 99 for i in LEVELS]), (9889, 100, 'b', [1 + i // 25 for i in LEVELS]),
                     (9989, 100, 'b', [1 + i // 25 for i in LEVELS]), (10089, 200, 'b', 1),
                     (10589, 100, 'b', [i >= 70 for i in LEVELS]), (10689, 100, 'b', [i >= 10 for i in LEVELS]),
                     (10789, 100, 'b', [i >= 20 for i in LEVELS]), (10889, 100, 'b', [i >= 30 for i in LEVELS]),
                     (10989, 100, 'b', [i >= 75 for i in LEVELS]), (11089, 100, 'b', [i >= 40 for i in LEVELS]),
                     (11189, 100, 'b', [i >= 60 for i in LEVELS]),
                     (11387, 98, 'b', 4), (11485, 98, 'b', 4), (11583, 98, 'b', 1),  # game 15
                     (12380, 198, 'b', 2), (12578, 99, 'b', 2), (12677, 99, 'b', 4), (12776, 99, 'b', 2),  # game 21,
                     (13172, 99, 'h', 300), (13370, 99, 'b', 8)]:  # its min and max waves (12380, 12479) alike
    struct.pack_into('>%d%s' % (n, t), levels, off, *([v] * n if isinstance(v, int) else v))

# mazes (game 17), maze max(level, mazes won) % count: rows of tiles ('+' walls on the cell's lower-x and
# lower-y edges, '-' lower-y only, '|' lower-x only), start and exit cells; the ball first slides +y.
MAZES = [(['...', '...', '...'], (0, 0), (2, 2)),
         (['....', '..-.', '....', '...|'], (0, 0), (2, 1)),
         (['.....', '.+...', '..-.|', '.....', '...|.'], (0, 0), (3, 2)),
         (['......', '.+.-..', '......', '..-..|', '......', '..|...'], (5, 0), (4, 2))]
mazes = bytes([len(MAZES)])
for rows, start, end in MAZES:
    mazes += bytes([len(rows) ** 2 + 6, len(rows), len(rows)]) + ''.join(rows).encode('ascii') + bytes(start + end)

# constellations (game 22): the path of star cells (x, y) and cells that may light up as decoys; cells
# are stored in x order, as the left and right keys move along the cell list.
FIGURES = [([(2, 4), (5, 10), (8, 2)], []), ([(3, 12), (7, 6), (12, 14)], []),
           ([(1, 2), (4, 8), (8, 3), (11, 9)], [(6, 13), (13, 2)]),
           ([(2, 12), (5, 5), (10, 12), (13, 4)], [(7, 1), (11, 14)]),
           ([(0, 6), (3, 2), (7, 1), (11, 3), (13, 8)], [(6, 14), (2, 12), (10, 13)]),
           ([(1, 9), (4, 3), (8, 6), (11, 1), (14, 8)], [(5, 13), (10, 12), (13, 14)]),
           ([(0, 4), (3, 3), (6, 4), (9, 6), (12, 5), (14, 10)], [(3, 14), (7, 12), (12, 13), (15, 1)]),
           ([(1, 6), (2, 10), (5, 13), (9, 13), (12, 10), (13, 6)], [(4, 1), (8, 0), (7, 7), (15, 14)])]
constellations = bytes([len(FIGURES)])
for i, (path, decoys) in enumerate(FIGURES):
    cells = sorted(path + decoys)
    constellations += (b'C%d\0' % (i + 1) + bytes([len(cells)] + [x << 4 | y for x, y in cells] + [len(path)])
                       + bytes(cells.index(c) for c in path))

FILES = {'levels': levels,
         'mazes': mazes,
         'constellations': constellations}
ident = 0
for name, sizes in PACKS:
    data = b''
    for size in sizes:
        entry = (VALUES if ident == 15 else STRINGS if 45 <= ident <= 51 else midi(size) if ident == 25 or ident >= 60
                 else FONT if len(FONT) < size else SMALL)  # SMALL: ids 12, 16, 20, 22, 24, 33, 35, 38, 57
        data += entry + bytes(size - len(entry))
        ident += 1
    FILES[name] = data
os.makedirs(OUT, exist_ok=True)
for name, data in FILES.items():
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
