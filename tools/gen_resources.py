#!/usr/bin/env python3
"""Writes the game's resource files (placeholder art, tables, texts, courses, sounds).

Usage: gen_resources.py [target folder]   (default: target/generated-resources)

Every file is laid out as the game's readers expect (all numbers little-endian):

Pack "/N" (GameCanvas openPack / seekEntry / loadSectionData / readSectionBytes): u16 T entries,
u16 P pages (always 1 here), P x u16 first entry of each page, (T + 1) x u32 absolute entry
offsets (the last one is the file length). An entry is a u8 type byte then its payload
(readSectionBytes returns the payload; the type byte goes to GameCanvas.lastByte). An entry
nothing reads is left empty (zero length, no type byte).

"/0" (loadStringTable): u8 N, N x (u8 length, UTF-8 bytes).
"/2" entry 0 (readHeaderStrings): u32 N, N x u32 cumulative end offsets, UTF-8 blob; text ids
    0..479, plain labels where the code makes the role plain, "T<id>" elsewhere.
"/1": 0 logo (frame 0 a 320 px strip, animation 0), 1 3D-view ground strips (3 palettes),
    2-7, 14, 15, 19 menu sheets, 8 font map (readTypedArray: tag 0x19 = short[], u16 count,
    16-bit values; 256 x s16, map[char] = glyph frame or -1), 10-13, 16, 17 fonts (frame 0 the
    space, frame c - 32 the glyph of char c), 20 sine (1025 x u16, 4.12), 23 arctangent
    (513 bytes), 24-30 u32 tables, 31 16*sqrt(i) (256 bytes), 32 stat rows (6 bytes each),
    33 pars (18 bytes per course type), 34/35 golfer palettes (u32 ARGB); 9, 18, 21, 22 empty.
"/7": 0 green height images (module cell + 1), 1-4 3D-view object sheets (loadLayer).
"/8": 0 base tiles, 1 ground tiles, 2 shade tiles, 3 ground tiles in 4 bpp (terrain colours),
    4 terrain code of each base tile, 5 empty, 6 slope of each shade tile (16 = none).
"/9": 0 hole backgrounds (frame and animation per hole cell), 1 + cell hole pictures.
"/10": 0-2 skies (3 palettes; frame 0 the 3D view's sky, 320x112 down to its ground, 1-2 the
    green view's backdrop), 3 small sheet, 4-10 and 11-17 club reach tables (11 x u16).
"/11" (SoundPlayer.loadBank): 25 entries, type byte = content-type code (0 audio/x-wav), payload
    = a whole WAV file (8 kHz, 8 bit, mono).
"/12": 0-25 game sheets (9-12 golfers, 24 the swing dial).
"/3".."/6" courses: hole cell c (0..35; course type t hole h is cell t * 18 + h) is file
    "/(3 + c / 9)", entries (c % 9) * 10 + k, see course_entries().
Sheets: see class Sheet.
"""
import math
import os
import struct
import sys

# ----------------------------------------------------------------------------------------------
# binary helpers

def u8(v):
    return struct.pack('<B', v & 0xFF)


def u16(v):
    return struct.pack('<H', v & 0xFFFF)


def u32(v):
    return struct.pack('<I', v & 0xFFFFFFFF)


def pack(entries):
    """entries: list of bytes (type byte + payload, or b'' for an empty entry)."""
    n = len(entries)
    head = u16(n) + u16(1) + u16(0)
    pos = len(head) + 4 * (n + 1)
    offs = []
    for e in entries:
        offs.append(pos)
        pos += len(e)
    offs.append(pos)
    return head + b''.join(u32(o) for o in offs) + b''.join(entries)


def entry(payload, type_byte=0):
    return u8(type_byte) + payload

# ----------------------------------------------------------------------------------------------
# sprite sheets (SpriteSheet.load; GameCanvas.loadLayer decodes the same data)
#
# u16 M modules, M x (u8 attrs, u16 w, u16 h); u16 K frame modules, K x (u8 module, s16 x, s16 y,
# u8 flags); u16 F frames, F x u16 module count; u16 R animation frames, R x (u16 frame, u8 time,
# s16 dx, s16 dy, u8 flags); u16 A animations, A x u16 frame count; u16 encoding; u8 P palettes;
# u16 C colours; P x C x u32 ARGB; M x (u32 length, pixel data).
# Pixel data is 0x56F2 runs (a byte n <= 127 then one colour index: n pixels of it) or, for
# ENC_4BPP, packed nibbles (leftmost pixel in the high bits). Colour 0 is 0xFF00FF (transparent).

ENC_RUNS = 0x56F2
ENC_4BPP = 0x1600
ENC_8BPP = 0x5602
TRANSPARENT = 0xFFFF00FF


def encode_runs(idx):
    out = bytearray()
    i = 0
    while i < len(idx):
        c = idx[i]
        n = 1
        while i + n < len(idx) and idx[i + n] == c and n < 127:
            n += 1
        out += bytes((n, c))
        i += n
    return bytes(out)


def encode_4bpp(idx):
    out = bytearray()
    for i in range(0, len(idx), 2):
        hi = idx[i]
        lo = idx[i + 1] if i + 1 < len(idx) else 0
        out.append((hi << 4) | lo)
    return bytes(out)


class Sheet:
    """Modules are (w, h, pixel index list); frames are lists of (module, x, y, flags);
    animations are lists of (frame, time)."""

    def __init__(self, colours, palettes=1, encoding=ENC_RUNS, palette_fn=None):
        self.modules = []
        self.frames = []
        self.anims = []
        self.colours = list(colours)          # palette 0, index 0 transparent
        self.palettes = palettes
        self.encoding = encoding
        self.palette_fn = palette_fn or shade_palette
        self._cache = {}

    def module(self, w, h, idx):
        key = (w, h, tuple(idx))
        if key not in self._cache:
            self._cache[key] = len(self.modules)
            self.modules.append((w, h, list(idx)))
        return self._cache[key]

    def rect(self, w, h, colour, inset=0):
        """A flat rectangle module in colour index; inset pixels of transparent border."""
        idx = [colour if inset <= x < w - inset and inset <= y < h - inset else 0
               for y in range(h) for x in range(w)]
        return self.module(w, h, idx)

    def build(self):
        assert len(self.modules) <= 256, len(self.modules)
        b = bytearray(u16(len(self.modules)))
        for w, h, idx in self.modules:
            opaque = 0 if 0 in idx else 1
            b += u8(opaque) + u16(w) + u16(h)
        recs = [r for f in self.frames for r in f]
        b += u16(len(recs))
        for m, x, y, fl in recs:
            b += u8(m) + u16(x) + u16(y) + u8(fl)
        b += u16(len(self.frames))
        for f in self.frames:
            b += u16(len(f))
        arecs = [r for a in self.anims for r in a]
        b += u16(len(arecs))
        for fr, t in arecs:
            b += u16(fr) + u8(t) + u16(0) + u16(0) + u8(0)
        b += u16(len(self.anims))
        for a in self.anims:
            b += u16(len(a))
        b += u16(self.encoding) + u8(self.palettes) + u16(len(self.colours))
        for p in range(self.palettes):
            for c in self.palette_fn(self.colours, p):
                b += u32(c)
        for w, h, idx in self.modules:
            data = encode_4bpp(idx) if self.encoding == ENC_4BPP else \
                bytes(idx) if self.encoding == ENC_8BPP else encode_runs(idx)
            b += u32(len(data)) + data
        return bytes(b)


def shade_palette(colours, p):
    """Palette p: palette 0 with every colour a little darker per step (transparent kept)."""
    out = []
    for c in colours:
        if c == TRANSPARENT or p == 0:
            out.append(c)
            continue
        f = max(0.35, 1.0 - 0.18 * p)
        r, g, bl = (c >> 16) & 255, (c >> 8) & 255, c & 255
        out.append(0xFF000000 | int(r * f) << 16 | int(g * f) << 8 | int(bl * f))
    return out


def same_palette(colours, p):
    return list(colours)


# A cycle of placeholder colours; index 0 of every palette is the transparent colour.
BASE = [0xFF3060C0, 0xFFC04040, 0xFF40A040, 0xFFC0A030, 0xFF8040C0, 0xFF30A0A0, 0xFFA06030,
        0xFF606060, 0xFFE07090, 0xFF70B0F0, 0xFFB0D060, 0xFF9090C0]


def placeholder(nframes, size=(16, 16), sizes=None, origin='tl', anims=0, alen=2, time=2,
                palettes=4, extra=None):
    """A sheet of nframes frames, each one flat rectangle (colours cycling); animation a plays
    frames a, a+1, ... (alen of them, modulo nframes). origin: 'tl' top-left, 'c' centre,
    'tc' top-centre, 'bc' bottom-centre. sizes: {frame: (w, h)} or {frame: (w, h, origin)}."""
    cols = [TRANSPARENT] + BASE
    s = Sheet(cols, palettes)
    sizes = sizes or {}
    for f in range(nframes):
        spec = sizes.get(f, size)
        w, h = spec[0], spec[1]
        org = spec[2] if len(spec) > 2 else origin
        m = s.rect(w, h, 1 + f % len(BASE))
        x, y = {'tl': (0, 0), 'c': (-(w // 2), -(h // 2)), 'tc': (-(w // 2), 0),
                'bc': (-(w // 2), -h)}[org]
        s.frames.append([(m, x, y, 0)])
    for a in range(anims):
        s.anims.append([((a + j) % nframes, time) for j in range(alen)])
    if extra:
        extra(s)
    return s.build()

# ----------------------------------------------------------------------------------------------
# fonts: frame 0 is the space, frame c - 32 the glyph of char c (33..255); map in "/1" entry 8

NARROW = set("il.,:;!|'`1()[]{}Ijt")
WIDE = set("MWmw@%&#")
FONT_CHARS = range(33, 256)


def font_map():
    m = [-1] * 256
    m[32] = 0
    for c in FONT_CHARS:
        m[c] = c - 32
    return m


def font_sheet(h, w, palettes=8):
    """Blank glyph boxes: narrow w-2, normal w, wide w+2 pixels, as tall as the line less one
    pixel top and bottom; advance = box width + 1 (SpriteSheet.getCharWidth)."""
    text = [0xFFFFFFFF, 0xFFFFE040, 0xFFB0B0B0, 0xFFFF9020, 0xFF60FF60, 0xFFFF6060, 0xFF60C0FF,
            0xFF202020]

    def pal(colours, p):
        return [TRANSPARENT, text[p % len(text)]]
    s = Sheet([TRANSPARENT, text[0]], palettes, palette_fn=pal)
    space = s.module(max(2, w - 2), h, [0] * (max(2, w - 2) * h))
    mods = {}
    for kind, gw in (('n', max(2, w - 2)), ('m', w), ('w', w + 2)):
        mods[kind] = s.module(gw, h, [1 if 1 <= y < h - 1 else 0 for y in range(h) for x in range(gw)])
    s.frames.append([(space, 0, 0, 0)])
    for c in FONT_CHARS:
        ch = chr(c)
        kind = 'n' if ch in NARROW else 'w' if ch in WIDE else 'm'
        s.frames.append([(mods[kind], 0, 0, 0)])
    return s.build()


def typed_short_array(values):
    """readTypedArray: tag (width nibble 1 = 16-bit, bit 3 = u16 count, type 1 = short[])."""
    return u8(0x19) + u16(len(values)) + b''.join(u16(v) for v in values)

# ----------------------------------------------------------------------------------------------
# texts ("/2" entry 0) and "/0"

NTEXTS = 480
LABELS = {
    3: 'Cheat on', 4: 'Cheat off', 5: 'Enable sound?', 8: 'Main menu',
    10: 'Quick game', 11: 'Career', 12: 'Tournament', 13: 'Full game', 14: 'More games',
    15: 'Options', 16: 'Exit',
    17: 'Hole', 18: 'Course', 19: 'Amateur', 20: 'Pro', 21: 'Golfer A', 22: 'Golfer B',
    23: 'Golfer C', 24: 'Golfer D', 25: 'Course 1', 26: 'Course 2', 27: 'Course 3',
    46: 'Paused', 47: 'Resume', 48: 'Restart', 49: 'Options', 50: 'Main menu', 51: 'Exit',
    52: 'Are you sure?', 53: 'Yes', 54: 'No', 55: 'Options', 56: 'Sound', 57: 'Vibration',
    58: 'Controls', 59: 'Help', 60: 'About', 61: 'Statistics', 62: 'Reset data',
    63: 'Easy', 64: 'Normal', 65: 'Hard', 66: 'On', 67: 'Off', 68: 'Locked', 70: 'Loading',
    72: 'Tip', 86: 'Results',
    95: 'Rough', 96: 'Fairway', 97: 'Green', 98: 'Bunker', 99: 'Water', 100: 'Path',
    101: 'Deep rough',
    105: 'Driver', 106: '3 Wood', 107: '5 Wood', 108: '3 Iron', 109: '5 Iron', 110: '7 Iron',
    111: '9 Iron', 112: 'P Wedge', 113: 'S Wedge', 114: 'Putter', 115: 'Long putter',
    152: 'Out of bounds', 155: 'Shot', 156: 'Par', 161: 'yd', 163: 'Hole', 165: 'mph',
    166: 'No wind', 172: 'Press a key', 173: 'Free look', 176: 'OK', 177: 'Back', 178: 'Select', 179: 'Next',
    201: 'Continue career?', 206: 'Resume saved round?', 229: 'Please wait', 237: '$',
    323: 'Play', 428: 'Par',
    341: 'Hole in one!', 342: 'Eagle!', 343: 'Birdie!', 344: 'Par', 345: 'Bogey',
    351: 'Quit to main menu?', 352: 'Restart the round?', 353: 'Reset all saved data?',
    354: 'Exit the game?',
}


def texts():
    return [LABELS.get(i, 'T%d' % i) for i in range(NTEXTS)]


def string_table(strings):
    blobs = [s.encode('utf-8') for s in strings]
    out = bytearray(u32(len(blobs)))
    end = 0
    for b in blobs:
        end += len(b)
        out += u32(end)
    return bytes(out) + b''.join(blobs)


def small_strings(strings):
    out = bytearray(u8(len(strings)))
    for s in strings:
        b = s.encode('utf-8')
        out += u8(len(b)) + b
    return bytes(out)

# ----------------------------------------------------------------------------------------------
# tables

def ints(values):
    return b''.join(u32(v) for v in values)


def shorts(values):
    return b''.join(u16(v) for v in values)


FIX = 65536
NCLUBS = 11
# Club reach in course pixels (2 pixels a yard): 0-2 woods, 3-6 irons, 7-8 wedges, 9-10 putters.
CLUB_REACH = [500, 450, 420, 380, 350, 320, 290, 250, 180, 120, 60]
# Golfer speed factor (/256) of clubs 0-8 per golfer style (the game's skyChunkIds, even entries;
# putters use 256); a shot's reach grows with its square.
STYLE_SPEED = [232, 234, 236, 240, 244, 250, 256]


def style_reach(t):
    return [r * STYLE_SPEED[t] ** 2 // 65536 if c < 9 else r for c, r in enumerate(CLUB_REACH)]


def tables_1():
    t = {}
    # 20: quarter-wave sine, 1025 x u16 in 4.12 (sinFixed)
    t[20] = shorts(round(4096 * math.sin(i * math.pi / 2048)) for i in range(1025))
    # 23: arctangent, 513 bytes: angle of i/512 in 4096ths of a turn, halved (angleOf)
    t[23] = bytes(min(255, round(math.atan(i / 512) * 2048 / math.pi / 2)) for i in range(513))
    # 24: rebound per terrain (7 columns as 25), 16.16, GameCanvas reboundTable: 0 adds none to
    # the ground normal's own (the flat ground's normal (0, 0, 1.125) gives back about a quarter)
    t[24] = ints([0] * 7)
    # 25: rolling friction per ball state (4 rows) x terrain (7 columns: rough, fairway, green,
    # sand, water, path, deep rough), 16.16
    fr = [0.9, 0.35, 0.18, 2.5, 4.0, 0.3, 1.4]
    t[25] = ints(int(v * FIX) for _ in range(4) for v in fr)
    # 26: surface grip per ball state x terrain (getBounceCoefficient), 16.16 (5/7 keeps no sliding
    # speed, 1.0 keeps all)
    bo = [0.78, 0.82, 0.80, 0.72, 0.72, 0.84, 0.75]
    t[26] = ints(int(v * FIX) for _ in range(4) for v in bo)
    # 27: 17 slope directions (16 + none) x (x, y, z), 16.16
    v = []
    for d in range(16):
        a = 2 * math.pi * d / 16
        v += [int(0.12 * FIX * math.cos(a)), int(-0.12 * FIX * math.sin(a)), FIX]
    v += [0, 0, FIX]
    t[27] = ints(v)
    # 28: club launch speed at full power (x 85/60 per second, times the golfer factor / 256),
    # 29: club spin (must not be 0), 30: launch angle x 10. The speeds are measured with the
    # game's flight (frame) so that a full shot on the fairway (putt on the green) goes
    # CLUB_REACH; the high launch angles keep the reach near the square of the power.
    t[28] = ints([124, 117, 112, 106, 101, 97, 92, 86, 74, 34, 17])
    t[29] = ints([40, 50, 55, 60, 65, 70, 80, 90, 100, 60, 60])
    t[30] = ints([300, 320, 340, 360, 380, 400, 420, 450, 500, 0, 0])
    # 31: 256 bytes, 16 * sqrt(i) (sqrtLong)
    t[31] = bytes(min(255, int(16 * math.sqrt(i))) for i in range(256))
    # 32: golfer stat rows, 6 signed bytes each (8 rows)
    t[32] = bytes([5, 5, 5, 5, 5, 5] * 8)
    # 33: par of each hole, 18 bytes per course type (3 types)
    t[33] = bytes(PARS * 3)
    return t


def golfer_colours(variant):
    """Palette 0 of golfer sheets 9/10; "/1" entries 34/35 replace it (u32 ARGB each)."""
    base = [TRANSPARENT, 0xFFF0C090, 0xFF2050A0, 0xFF303030, 0xFFFFFFFF]
    if variant == 1:
        base = [TRANSPARENT, 0xFFD0A070, 0xFFA03030, 0xFF604020, 0xFFFFFFFF]
    if variant == 2:
        base = [TRANSPARENT, 0xFFF0C090, 0xFF30A050, 0xFF202020, 0xFFFFFFFF]
    return base


def golfer_sheet(variant):
    s = Sheet(golfer_colours(variant), 1, palette_fn=same_palette)
    body = s.module(12, 40, [(1 if y < 8 else 2 if y < 26 else 3) if 2 <= x < 10 or y >= 8 else 0
                             for y in range(40) for x in range(12)])
    club = s.module(2, 20, [4] * 40)
    for f in range(48):
        s.frames.append([(body, -6, -40, 0), (club, 6 + f % 4, -28 + f % 5, 0)])
    for a in range(24):
        s.anims.append([((a * 2 + j) % 48, 2) for j in range(4)])
    return s.build()

# ----------------------------------------------------------------------------------------------
# terrain: index = value of the base tile table; colour = the palette colour GameCanvas.tileCodeAt
# maps to the same terrain code; attr = the per-tile byte of "/8" entry 4 (same code)

TERRAIN = [  # (name, code, colour)
    ('rough', 0, 6660902), ('fairway', 1, 8831544), ('green', 2, 11456598),
    ('sand', 3, 14214805), ('water', 4, 8695980), ('path', 5, 6579300),
    ('deep rough', 6, 4419094), ('out of bounds', 16, 16777200)]
R, F, G, S, W, P, D, O = range(8)


def tile_sheet(encoding, palettes=3):
    cols = [0xFF000000 | c for _, _, c in TERRAIN]
    s = Sheet(cols, palettes, encoding, palette_fn=same_palette)
    for i in range(len(TERRAIN)):
        s.frames.append([(s.module(16, 16, [i] * 256), 0, 0, 0)])
    return s.build()


def strip_sheet():
    """"/1" entry 1, the 3D view's ground strips (GameCanvas.drawTiledRegion, one palette per
    course type): modules 0-5 49x14 strips of rough, fairway, green, sand, water, deep rough in
    the terrain colours of "/8"; 6-17 the 5x14 edges of strip s (2s + 6 entered, 2s + 7 left)."""
    strips = [R, F, G, S, W, D]
    s = Sheet([TRANSPARENT] + [0xFF000000 | TERRAIN[t][2] for t in strips], 3,
              palette_fn=same_palette)
    s.modules = [(49, 14, [i + 1] * 686) for i in range(6)] + \
        [(5, 14, [i // 2 + 1] * 70) for i in range(12)]
    s.frames = [[(m, 0, 0, 0)] for m in range(18)]
    return s.build()


def shade_sheet():
    """"/8" entry 2: shade tiles; blue byte 128 is neutral (no shading, no slope pixels)."""
    s = Sheet([0xFF808080], 1)
    m = s.module(16, 16, [0] * 256)
    s.frames.append([(m, 0, 0, 0)])
    s.anims.append([(0, 2)])
    s.anims.append([(0, 2)])
    return s.build()


def height_sheet():
    """"/7" entry 0: module c + 1 is the green height image of hole cell c (grey, blue byte =
    height); GREEN_W x GREEN_H grid points at 8 pixels."""
    grey = [0xFF000000 | v * 0x010101 for v in range(256)]
    s = Sheet(grey, 1, ENC_RUNS, palette_fn=same_palette)
    flat = s.module(GRID_W, GRID_H, [128] * (GRID_W * GRID_H))
    # one module per hole cell + 1 (module 0 unused); identical images share no module ids here,
    # since the reader asks for module cell + 1
    s.modules = [s.modules[flat]] * (NCELLS + 1)
    for m in range(NCELLS + 1):
        s.frames.append([(m, 0, 0, 0)])
    return s.build()


def scaled_sheet(palettes=1):
    """"/7" entries 1-4, read by GameCanvas.loadLayer (ScaledImageSet): 3D-view objects, frame 0/1
    drawn bottom-centred at the object."""
    return placeholder(16, (12, 24), origin='bc', palettes=palettes)

# ----------------------------------------------------------------------------------------------
# courses

NCELLS = 36          # hole cells: course type 0 holes 0..17, type 1 holes 18..35
PARS = [4, 4, 3, 5, 4, 4, 3, 4, 5, 4, 3, 4, 5, 4, 4, 3, 4, 5]
MAP_W = 24           # cells of 16 pixels
MAP_H = {3: 30, 4: 56, 5: 72}
GREEN = (8, 3, 8, 8)  # cell x, y, w, h
GRID_W, GRID_H = GREEN[2] * 2, GREEN[3] * 2   # 8-pixel grid points


def hole_layout(par):
    """Terrain index per cell; mirror-symmetric left to right (course type 2 mirrors holes)."""
    w, h = MAP_W, MAP_H[par]
    g = [[R] * w for _ in range(h)]
    gx, gy, gw, gh = GREEN
    for y in range(h):
        for x in range(w):
            if x in (0, w - 1) or y in (0, h - 1):
                g[y][x] = O
            elif x in (1, w - 2):
                g[y][x] = D
    for y in range(gy + gh + 1, h - 3):       # fairway from below the green to the tee
        for x in range(7, 17):
            g[y][x] = F
    for y in range(gy, gy + gh):              # green
        for x in range(gx, gx + gw):
            g[y][x] = G
    for y in (gy + 3, gy + 4):                # bunkers either side of the green
        for x in (5, 6, 17, 18):
            g[y][x] = S
    if par >= 4:                              # water beside the fairway
        for y in range(h // 2, h // 2 + 4):
            for x in (3, 4, 19, 20):
                g[y][x] = W
    for y in range(h - 5, h - 2):             # tee box
        for x in range(10, 14):
            g[y][x] = F
    for x in range(11, 13):                   # a path from the tee box
        g[h - 2][x] = P
    return g


def tee_positions(par):
    h = MAP_H[par]
    # difficulty 0 front, 1 middle, 2 back tee (pixels)
    return [(MAP_W * 8, (h - 3) * 16 - 8 - 16 * (2 - d)) for d in range(3)]


def pin_position():
    gx, gy, gw, gh = GREEN
    return (MAP_W * 8, (gy + gh // 2) * 16)


def twobit(n):
    return bytes((n + 3) // 4)


def course_entries(par):
    """The 10 entries of one hole (payloads):
    k0 u8 width, u8 height (cells), 3 x u8 0, then the base-layer tile table (u16 module ids of
       "/8" entry 0; also index "/8" entry 4); k1 base-layer cells (u8 table index, 255 none);
       k2 base-layer flips (2 bits a cell, first cell in the high bits);
    k3 header + ground-layer table (module ids of "/8" entries 1 and 3); k4 cells; k5 flips;
    k6 header + shade-layer table (module ids of "/8" entries 2 and 6); k7 cells; k8 flips;
    k9 object records: u8 count, count x s16 (kind first): 1 tee (x, y, difficulty), 2 object
       (x, y, type, frame, flags, draw flags; type 0 = tree, 1 = pin; flags bit 0 drawn on the
       map, bit 1 in the 3D view), 3 green grid (anchor x, y, grid width, height = the "/7"
       height image size)."""
    g = hole_layout(par)
    w, h = MAP_W, len(g)
    n = w * h
    hdr = bytes((w, h, 0, 0, 0))
    cells = bytes(g[y][x] for y in range(h) for x in range(w))
    table = shorts(range(len(TERRAIN)))
    recs = bytearray()

    def rec(*vals):
        recs.extend(u8(len(vals)) + b''.join(u16(v) for v in vals))
    for d, (x, y) in enumerate(tee_positions(par)):
        rec(1, x, y, d)
    px, py = pin_position()
    rec(2, px, py, 1, 0, 1, 0)
    for x in range(6, 10):                    # a line of trees left on the fairway, in reach
        rec(2, x * 16 + 8, (len(g) - 16) * 16, 0, 0, 3, 0)   # of the first shot
    gx, gy, gw, gh = GREEN
    rec(3, gx * 16, gy * 16, GRID_W, GRID_H)
    return [hdr + table, cells, twobit(n),
            hdr + table, cells, twobit(n),
            hdr + shorts([0]), bytes(n), twobit(n),
            bytes(recs)]


def hole_picture(par):
    """"/9" entry 1 + cell: frame 0 = records 0-2 tee markers (difficulty 0-2), record 3 the pin,
    record 4 the hole image, records 5-8 the markers again (drawn over the image). Picture pixels
    are course pixels / scale; the picture fits the 113 pixels below y 127 of the hole card."""
    g = hole_layout(par)
    cols = [TRANSPARENT] + [0xFF000000 | c for _, _, c in TERRAIN] + [0xFFFFFFFF, 0xFFFF2020]
    s = Sheet(cols, 1, palette_fn=same_palette)
    scale = max(4, -(-len(g) * 16 // 110))
    pw, ph = MAP_W * 16 // scale, len(g) * 16 // scale
    img = s.module(pw, ph, [1 + g[y * scale // 16][x * scale // 16] for y in range(ph) for x in range(pw)])
    tee = s.rect(3, 3, 9)
    pin = s.rect(3, 3, 10)
    marks = [(tee, x // scale - 1, y // scale - 1, 0) for x, y in tee_positions(par)]
    x, y = pin_position()
    marks.append((pin, x // scale - 1, y // scale - 1, 0))
    s.frames.append(marks + [(img, 0, 0, 0)] + marks)
    return s.build()


def cell_par(cell):
    return PARS[cell % 18]

# ----------------------------------------------------------------------------------------------
# sounds

def wav(freq, ms, rate=8000):
    n = rate * ms // 1000
    data = bytes(int(128 + 60 * math.sin(2 * math.pi * freq * i / rate) *
                     min(1.0, (n - i) / (rate * 0.02))) for i in range(n))
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    body = b'WAVE' + b'fmt ' + u32(len(fmt)) + fmt + b'data' + u32(len(data)) + data
    return b'RIFF' + u32(len(body)) + body


def sound_bank():
    return [entry(wav(330 + 40 * i, 100 + (i % 5) * 50), 0) for i in range(25)]

# ----------------------------------------------------------------------------------------------
# the files

def file_0():
    return small_strings(['Golf', 'OK', 'Back', 'Yes', 'No'])


def file_1():
    e = [b''] * 36
    sheets = {
        0: placeholder(5, (120, 60), sizes={0: (320, 16, 'tl')}, origin='c', anims=1, alen=4,
                       time=4, extra=lambda s: s.anims.__setitem__(0, [(f, 4) for f in range(1, 5)])),
        1: strip_sheet(),
        2: placeholder(32, (40, 30), sizes={0: (100, 120), 1: (100, 120)}, anims=10, alen=3),
        3: placeholder(32, (100, 24)),
        4: placeholder(80, (40, 30), anims=4),
        5: placeholder(72, (24, 24)),
        6: placeholder(32, (40, 30), sizes={0: (120, 60)}),
        7: placeholder(8, (60, 90), origin='c'),
        14: placeholder(4, (160, 22), sizes={0: (320, 20)}),
        15: placeholder(8, (200, 16), origin='tc', sizes={3: (320, 240, 'tl'), 4: (240, 28, 'tc')}),
        19: placeholder(8, (8, 8)),
    }
    for k, v in sheets.items():
        e[k] = entry(v)
    e[8] = entry(typed_short_array(font_map()))
    e[10] = entry(font_sheet(13, 7))
    e[11] = entry(font_sheet(10, 5))
    e[12] = entry(font_sheet(10, 5))
    e[13] = entry(font_sheet(12, 6))
    e[16] = entry(font_sheet(9, 5))
    e[17] = entry(font_sheet(11, 6))
    for k, v in tables_1().items():
        e[k] = entry(v)
    for k, variant in ((34, 1), (35, 2)):
        e[k] = entry(ints(golfer_colours(variant)))
    return pack(e)


def file_2():
    return pack([entry(string_table(texts()))])


def file_7():
    return pack([entry(height_sheet())] + [entry(scaled_sheet()) for _ in range(4)])


def file_8():
    return pack([entry(tile_sheet(ENC_RUNS)), entry(tile_sheet(ENC_RUNS)), entry(shade_sheet()),
                 entry(tile_sheet(ENC_4BPP, 1)),
                 entry(bytes(c for _, c, _ in TERRAIN)), b'', entry(bytes([16]))])


def file_9():
    bg = placeholder(NCELLS, (80, 100), anims=NCELLS, alen=1, palettes=1)
    return pack([entry(bg)] + [entry(hole_picture(cell_par(c))) for c in range(NCELLS)])


def file_10():
    def backdrop(s):
        # frames 1.. are the green view's backdrop (drawn at 160,240), one colour so it does not
        # flash; its idle sequences 0..3 play frame 0, which lies below the screen there
        s.frames[2] = s.frames[1]
        s.anims[:] = [[(0, 2)] for _ in range(4)]
    e = [entry(placeholder(3, (320, 112), sizes={1: (320, 240, 'bc'), 2: (320, 240, 'bc')}, anims=4,
                           palettes=3, extra=backdrop)) for _ in range(3)]
    e.append(entry(placeholder(4, (16, 16), palettes=1)))
    for t in range(7):                       # 4-10: reach of each club (u16 pixels) per style
        e.append(entry(shorts(style_reach(t))))
    for t in range(7):                       # 11-17: carry of each club (u16 pixels) per style
        e.append(entry(shorts(r * 99 // 100 for r in style_reach(t))))
    return pack(e)


def dial(s):
    """Frames 0-2 (the face) of the swing dial: the lower half of a ring of radius 42..56 around
    (54, 34), where drawPowerDial sweeps its hands, in a 114 x 94 frame; frame 3 (the face that
    the needle fills, drawn as raw pixels) is the same ring on an opaque panel."""
    def ring(outside):
        return [7 if y >= 34 and 42 * 42 <= (x - 54) ** 2 + (y - 34) ** 2 <= 56 * 56 else outside
                for y in range(94) for x in range(114)]
    face = s.module(114, 94, ring(0))
    for f in range(3):
        s.frames[f] = [(face, 0, 0, 0)]
    s.frames[3] = [(s.module(114, 94, ring(8)), 0, 0, 0)]


def file_12():
    e = []
    for k in range(26):
        if k in (9, 10, 11, 12):
            e.append(entry(golfer_sheet(0)))
        elif k in (0, 1):
            e.append(entry(placeholder(48, (12, 24), origin='bc', anims=8, palettes=2)))
        elif k == 16:
            e.append(entry(placeholder(48, (24, 16), palettes=4)))
        elif k == 22:
            e.append(entry(placeholder(4, (200, 10), origin='tc', palettes=1)))
        elif k == 24:                        # swing dial (drawPowerDial): frames 0-3 a ring
            e.append(entry(placeholder(80, (16, 16), origin='c', anims=24, alen=3, extra=dial)))
        else:
            e.append(entry(placeholder(80, (16, 16), origin='c', anims=24, alen=3, palettes=4)))
    return pack(e)


def course_file(i):
    e = []
    for c in range(9 * i, 9 * i + 9):
        e += [entry(p) for p in course_entries(cell_par(c))]
    return pack(e)


def files():
    f = {'0': file_0(), '1': file_1(), '2': file_2(), '7': file_7(), '8': file_8(),
         '9': file_9(), '10': file_10(), '11': pack(sound_bank()), '12': file_12()}
    for i in range(4):
        f[str(3 + i)] = course_file(i)
    return f


def main():
    target = sys.argv[1] if len(sys.argv) > 1 else os.path.join('target', 'generated-resources')
    os.makedirs(target, exist_ok=True)
    for name, data in sorted(files().items(), key=lambda kv: int(kv[0])):
        with open(os.path.join(target, name), 'wb') as fh:
            fh.write(data)
    print('wrote %d files to %s' % (len(files()), target))


if __name__ == '__main__':
    main()
