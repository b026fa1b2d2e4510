#!/usr/bin/env python3
"""Writes the placeholder resources the game reads into src/main/resources/:
/1.pak (sprites 1..42), /2.pak (levels 1..15), /3.pak (UI sprites), the flat-colour
PNG images (/main.png, /word.png, /pass.png, /logo/*.png), silent MIDI music
(/main.mid, /1.mid, /2.mid, /3.mid, /boss.mid) and a silent /logo/sound1.mp3.
Standard library only. Run from the repository root:  python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def put(name, data):
    path = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png(w, h, rgb, box=None, cw=None):
    """Palette PNG, one flat colour. With box (l, t, w, h) only that part of each cw-wide
    cell is coloured and the rest is transparent, so the cell shows the unit's hit box."""
    row = bytes(1 if box is None or box[0] <= x % cw < box[0] + box[2] else 0 for x in range(w))
    raw = b''.join(b'\0' + (row if box is None or box[1] <= y < box[1] + box[3] else bytes(w))
                   for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b'\0\0\0' + struct.pack('>I', rgb)[1:]) + chunk(b'tRNS', b'\0')
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def sheet(n, cw, ch, rgb, box=None):
    """A sprite entry: (cell width, cell height, PNG of n cells in one row)."""
    return (cw, ch, png(n * cw, ch, rgb, box, cw))


def pak(entries):
    """Little-endian entry count, 12-byte entries (b0, b1, id, 0, offset, length), data."""
    head, body, start = struct.pack('<i', len(entries)), b'', 4 + 12 * len(entries)
    for ident in sorted(entries):
        b0, b1, data = entries[ident]
        head += struct.pack('<BBBBii', b0, b1, ident, 0, start + len(body), len(data))
        body += data
    return head + body


# Hit boxes of LevelScreen (boxLeft, boxTop, boxW, boxH), indexed by unit type 0..30.
BL = [7, 0, 0, 0, 0, 0, 0, 0, 5, 8, 1, 3, 0, 3, 2, 4, 6, 4, 0, 1, 0, 1, 6, 5, 3, 4, 2, 4, 3, 11, 0]
BT = [7, 10, 11, 2, 0, 0, 0, 0, 4, 9, 0, 2, 0, 1, 3, 1, 12, 12, 0, 1, 0, 1, 2, 3, 3, 4, 7, 2, 3, 10, 0]
BW = [11, 21, 21, 25, 19, 15, 14, 13, 13, 9, 10, 14, 15, 14, 14, 21, 30, 18, 11, 25, 8, 14, 29, 21, 22, 11, 22, 18, 32, 8, 0]
BH = [13, 10, 20, 9, 18, 12, 13, 13, 14, 17, 19, 19, 19, 17, 15, 26, 30, 29, 12, 25, 8, 6, 24, 21, 13, 11, 23, 14, 18, 8, 0]


def boxsheet(n, t, rgb):
    """Cells 2*boxLeft+boxW wide (so a mirrored cell still covers the box), boxTop+boxH high."""
    return sheet(n, 2 * BL[t] + BW[t], BT[t] + BH[t], rgb, (BL[t], BT[t], BW[t], BH[t]))


# 1.pak ---------------------------------------------------------------------------------
# Unit sprites: id = type + 1; cells = largest cell LevelScreen draws for the type + 1
# (player 0..14 plus cell 15 for the extra-life cue; shooter 0..4 by direction, 5 its shot).
CELLS = [16, 6, 3, 1, 1, 1, 1, 1, 4, 4, 3, 3, 2, 2, 4, 4, 4, 5]
UNIT_RGB = [0xFF6600, 0x808080, 0x00C000, 0x8B5A2B, 0xC08000, 0x00FFFF, 0xFF66CC, 0xFFFF00,
            0xFF0000, 0xC00060, 0x8000FF, 0xFF4080, 0xA00000, 0x6000A0, 0xFF00FF,
            0xB00000, 0x5000B0, 0x006040]
P1 = {t + 1: boxsheet(CELLS[t], t, UNIT_RGB[t]) for t in range(18)}
# Canvas sprites 0..6 (menu ground and sides; level scenery layer 1 uses 0..6, layer 0 3..6).
for i, (w, h, rgb) in enumerate([(40, 40, 0xC2A060), (40, 60, 0x8A7050), (40, 40, 0x4A8A4A),
                                 (40, 64, 0x9A4A6A), (16, 48, 0x2A7A3A), (32, 24, 0x5A5A6A),
                                 (48, 80, 0x3A4A5A)]):
    P1[19 + i] = sheet(1, w, h, rgb)
# Attack sheets of enemy types 8..14 (id type + 18) and the beam (33): drawn by source
# rectangles (frameRects), so each sheet covers the largest rectangle of its row.
for ident, (w, h) in zip(range(26, 34), [(30, 33), (72, 49), (65, 19), (52, 44), (60, 87),
                                         (82, 45), (73, 34), (78, 44)]):
    P1[ident] = sheet(1, w, h, 0xFFB0B0 if ident < 33 else 0xA0FFFF)
P1[34] = sheet(3, 20, 20, 0xC0C0C0)             # smoke, cells 0..2
P1[35] = sheet(3, 16, 16, 0xFFFF80)             # bonus icon, cells 0..2
P1[36] = sheet(3, 24, 24, 0xFF3000)             # fire, cells 0..2
P1[37] = boxsheet(2, 25, 0xFF80FF)              # skill type 25 (bosses 15, 16), cells 0..1
P1[38] = boxsheet(6, 27, 0xC080FF)              # skill type 27 (boss 17), cells 0..5
P1[39] = boxsheet(6, 28, 0x80FF80)              # skill type 28 (boss 17), cells 0..5
P1[40] = sheet(3, 20, 20, 0xFFFFFF)             # hit, cells 0..2
P1[41] = boxsheet(3, 26, 0xFFC080)              # boss 16 volley shot type 26, cells 0..2
P1[42] = (13, 28, png(26, 28, 0x202020))        # running shadow: two 13-wide halves

# 3.pak ---------------------------------------------------------------------------------
P3 = {6: sheet(4, 16, 16, 0xFFFFFF), 7: sheet(4, 16, 16, 0xDDDDDD),   # menu arrows
      8: sheet(12, 8, 12, 0xFFFF80),                                 # digits 0..9, icons 10, 11
      9: sheet(1, 12, 12, 0xFF6600),                                 # continue icon
      10: sheet(4, 20, 12, 0xFF5050),                                # menu fish, cells 0..3
      12: sheet(4, 8, 8, 0x6ED0FD),                                  # frame corners
      13: sheet(1, 120, 160, 0x1A4A6A),                              # level background strip
      14: sheet(3, 8, 8, 0xE0F8FF),                                  # bubble, cells 0..2
      15: sheet(1, 116, 12, 0x404040), 16: sheet(1, 100, 8, 0xFF2020)}  # boss gauge

# 2.pak: levels ---------------------------------------------------------------------------
# Columns of 40 px: '_' floor wall y 200..240, '^' step y 180..240 (20 px up), ' ' gap.
TOP = {'_': 200, '^': 180}


def level(cols, units):
    """units: (type, x[, lift]) standing on the surface below x, raised by lift pixels.
    Type 1 is (1, x, lift, direction)."""
    width = 40 * len(cols)
    surface = lambda x: TOP.get(cols[x // 40], 200)
    recs, mask = [(16, 180, 0)], 1                                   # player in slot 0
    for u in sorted(units, key=lambda u: u[1]):
        t, x, lift = u[0], u[1], (u[2] if len(u) > 2 else 0)
        recs.append((x, surface(x) - BT[t] - BH[t] - lift, t | (u[3] << 5 if t == 1 else 0)))
        mask |= 1 << t
    deco = [(x, surface(x) - (64, 48, 24, 80)[k % 4], k % 4)
            for k, x in enumerate(range(70, width - 40, 150)) if cols[x // 40] != ' ']
    tiles = [(40 * i, TOP[c], '_^'.index(c)) for i, c in enumerate(cols) if c != ' ']
    walls, i = [], 0
    while i < len(cols):
        j = i
        while j < len(cols) and cols[j] == cols[i]:
            j += 1
        if cols[i] != ' ':
            walls.append((40 * i, TOP[cols[i]], 40 * (j - i), 240 - TOP[cols[i]]))
        i = j
    data = struct.pack('<hhhhhhI', width, 320, len(deco), len(tiles), len(recs), len(walls), mask)
    for layer in (deco, tiles, recs):
        data += b''.join(struct.pack('<hhB', *r) for r in layer)
    data += b''.join(struct.pack('<hhhh', *w) for w in walls)
    return (0, 0, data)


C, FLAT = 7, '_' * 18
# Boss levels: enemy 10 gives the kind that hurts the boss; continues and a life to last the fight.
BOSS = [(C, 80), (10, 130), (6, 200), (5, 250), (5, 330), (C, 360), (5, 420)]
LEVELS = [
    level('_' * 16, [(C, 120), (C, 150), (C, 180), (8, 300), (C, 400, 30), (C, 430, 30), (4, 580)]),
    level('_____^^______^____', [(C, 100), (C, 130), (5, 220), (9, 360), (C, 420), (C, 450), (4, 660)]),
    level('_' * 16, [(C, 100), (2, 200), (C, 200, 80), (6, 300), (10, 420), (C, 500), (4, 580)]),
    level('____^_________^___', [(C, 100), (3, 280, 30), (C, 285, 70), (1, 400, 0, 0), (11, 480),
                                 (4, 660)]),
    level(FLAT, BOSS + [(15, 600)]),
    level('______ ______ ____', [(C, 120), (C, 250, 40), (12, 380), (C, 530, 40), (4, 660)]),
    level('_____^^___________', [(C, 100), (C, 220), (1, 360, 0, 5), (13, 480), (C, 560), (4, 660)]),
    level('________^_________', [(C, 100), (14, 240), (C, 330), (2, 440), (C, 440, 80), (4, 660)]),
    level('_______ _____^____', [(8, 160), (C, 290, 40), (9, 400), (3, 440, 30), (C, 560), (4, 660)]),
    level(FLAT, BOSS + [(16, 600)]),
    level('____^______^^_____', [(C, 100), (10, 240), (6, 300), (11, 360), (C, 500), (4, 660)]),
    level('_____ ______ _____', [(1, 120, 0, 2), (C, 210, 40), (12, 320), (C, 490, 40), (13, 560),
                                 (4, 660)]),
    level('________^^________', [(14, 200), (5, 330), (8, 440), (2, 560), (C, 560, 80), (4, 660)]),
    level('____ ______^______', [(1, 60, 0, 3), (C, 170, 40), (9, 300), (3, 500, 30), (C, 505, 70),
                                 (11, 560), (4, 660)]),
    level(FLAT, BOSS + [(17, 600)]),
]


# Sound -----------------------------------------------------------------------------------
def midi():
    """Format 0, one track: tempo 120 bpm, a quarter-note rest, end of track."""
    track = b'\0\xff\x51\x03\x07\xa1\x20' + b'\x60\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# MPEG-1 Layer III, 128 kbps, 44.1 kHz, mono, no CRC: 417-byte frames with zeroed side info
# and main data decode to silence.
MP3 = (b'\xff\xfb\x90\xc0' + bytes(413)) * 8

if __name__ == '__main__':
    put('/1.pak', pak(P1))
    put('/2.pak', pak({i + 1: lv for i, lv in enumerate(LEVELS)}))
    put('/3.pak', pak(P3))
    for name, w, h, rgb in [('/main.png', 320, 240, 0x1060A0), ('/word.png', 200, 40, 0xE0B020),
                            ('/pass.png', 240, 320, 0x20A060), ('/logo/last.png', 200, 100, 0x303080),
                            ('/logo/soundAsk.png', 176, 24, 0x606060),
                            ('/logo/gameLogo.png', 120, 60, 0x2080C0),
                            ('/logo/bg.png', 176, 208, 0x102040),
                            ('/logo/logo51.png', 40, 28, 0xC0C040), ('/logo/logo52.png', 40, 28, 0x40C0C0)]:
        put(name, png(w, h, rgb))
    for i, rgb in enumerate([0xE04040, 0x40E040, 0x4040E0, 0xE0E040, 0xE040E0, 0x40E0E0]):
        put('/logo/logo%d.png' % i, png(40, 40, rgb))
    for name in ('/main.mid', '/1.mid', '/2.mid', '/3.mid', '/boss.mid'):
        put(name, midi())
    put('/logo/sound1.mp3', MP3)
