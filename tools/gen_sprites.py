#!/usr/bin/env python3
"""Writes the placeholder sprite slots of Resources: for slot s, src/main/resources/<dataIds[s]>
(the definition AnimatedSprite.load reads) and <imageIds[s]> (its PNG). Art is flat rectangles.

Definition, little-endian shorts: frame count; per frame x, y, w, h in the image, offset x, offset y of
its top-left from the draw point, anchor count, anchors (x, y relative to the draw point); sequence
count; per sequence its length and (frame, duration) pairs.
Run from the project root: python3 tools/gen_sprites.py"""
import os, struct, zlib

DATA_IDS = [65, 67, 69, 63, 31, 33, 35, 37, 39, 77, 79, 71, 73, 55, 53, 51,
           49, 47, 45, 43, 41, 59, 61, 85, 83, 75, 57, 87, 81, 29, 89, 91, 93, 95]
OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

GEMS = [(220, 40, 40), (240, 140, 20), (240, 220, 40), (40, 190, 60),
        (40, 200, 220), (50, 80, 230), (170, 60, 210), (235, 235, 235)]
PANEL, LINE, HI, RED, GREY = (24, 32, 72), (150, 170, 230), (255, 230, 80), (230, 40, 40), (110, 110, 110)
BAR, BACK = (80, 200, 90), (90, 60, 30)


def F(w, h, ox, oy, col, style='fill', anchors=()):
    """A frame: size, offset of its top-left from the draw point, colour, style, anchors."""
    return (w, h, ox, oy, col, style, list(anchors))


def C(w, h, col, style='fill', anchors=()):
    """A frame centred on its draw point."""
    return F(w, h, -(w // 2), -(h // 2), col, style, anchors)


def seq(*frames, dur=3):
    return [(f, dur) for f in frames]


def fill(frames, n, spec):
    """Pads a frame list to n entries with spec."""
    return frames + [spec] * (n - len(frames))


# ---- slot 0: soft keys, 40x24 drawn at their top-left; 7..13 are the pressed overlays of 0..6
KEYS = [(60, 90, 200), (40, 170, 60), (200, 50, 50), (200, 160, 40), (120, 120, 120), (150, 80, 200), (40, 170, 170)]
slot0 = ([F(40, 24, 0, 0, c, 'panel') for c in KEYS] + [F(40, 24, 0, 0, HI, 'box')] * 7, [seq(0)])

# ---- slot 1: the HUD kit (panels centred on the record point; bar pieces 8 px tall at the bar's top-left)
def bar(start, end, slice_, seg, col):
    return {start: F(2, 8, 0, 0, col), end: F(2, 8, 0, 0, col), slice_: F(1, 8, 0, 0, col), seg: F(8, 8, 0, 0, col)}

hud = {
    0: C(110, 26, PANEL, 'panel', [(0, 0)]),                        # score value (kind 2)
    1: C(110, 26, PANEL, 'panel', [(0, 0)]),                        # second value (kind 2)
    2: C(224, 20, PANEL, 'panel', [(-108, -4), (76, -4), (76, -4)]),   # timer / tick bar: 0 start, 1 and 2 end
    3: C(224, 20, PANEL, 'panel', [(-108, -4), (76, -4)]),           # bonus time bar
    4: C(224, 20, PANEL, 'panel', [(-108, -4), (76, -4)]),           # timer bar of mode 1
    5: C(224, 20, PANEL, 'panel', [(0, 0)]),                        # banner (blink kind 7/14, overlay 41)
    6: C(110, 26, PANEL, 'panel', [(0, 0)]),                        # text + value (kind 9)
    7: F(60, 24, -30, -11, PANEL, 'panel', [(0, -1)]),              # multiplier (kind 1): below the clock, level with the soft keys
    8: F(224, 28, -112, -12, PANEL, 'panel', [(40, 3), (104, 12), (0, -6), (0, -12)]),  # bonus bar: 0/1 rect, right of the title (its top at the centre), 2/3 text (3: the points, above the title)
    9: C(110, 26, PANEL, 'panel', [(0, 0)]),                        # number (kind 11)
    10: C(110, 26, PANEL, 'panel', [(-50, 0), (0, 0)]),             # distance (kind 8)
    11: C(110, 26, PANEL, 'panel', [(0, 0)]),                       # blink panel (overlay 42)
    24: F(66, 11, 39, 2, LINE, 'box'), 25: F(32, 13, 0, -7, GREY, 'panel', [(16, -8)]), 26: F(40, 13, 0, -7, GREY, 'panel', [(20, -8)]),  # 25/26: knobs holding the m:ss text (its top at the anchor)
    39: C(224, 20, RED, 'box'), 40: C(224, 20, RED, 'box'), 41: C(224, 20, HI, 'box'), 42: C(110, 26, HI, 'box'),
    43: F(112, 16, 0, -8, PANEL, 'panel', [(0, -4), (112, -4)]),
    44: F(112, 16, 0, -8, PANEL, 'panel', [(0, -4), (112, -4), (0, 16)]),
}
for pieces in (bar(12, 13, 14, 15, BAR), bar(16, 17, 18, 19, BAR), bar(20, 21, 22, 23, BAR),
               bar(27, 28, 29, 30, RED), bar(31, 32, 33, 34, RED), bar(35, 36, 37, 38, RED)):
    hud.update(pieces)
slot1 = ([hud[i] for i in range(45)], [seq(0)])

# ---- slot 2: the board cursor, outlined cells centred on the cell centre
slot2 = ([C(28, 28, HI, 'box'), C(26, 26, HI, 'box'), C(28, 28, (255, 255, 255), 'box'), C(24, 24, (255, 255, 255), 'box')],
         [seq(0, 1), seq(2, dur=4), seq(0, 3), seq(3, 0), seq(0, 3, dur=2), seq(3, 2), seq(0, 1, 0, 1, dur=4)])

# ---- slot 3: score digits 0..9, '+' (10), '-' (11): glyphs 7 px wide, drawn from their left
slot3 = ([F(7, 11, 0, -5, (255, 255, 255)) for _ in range(10)] + [F(5, 11, 0, -5, BAR), F(5, 11, 0, -5, RED)], [seq(0)])

# ---- backdrops: frame 0 covers the screen from (0, 0)
def backdrop(col):
    return ([F(240, 320, 0, 0, col)], [seq(0)])

# ---- gems: slot 13 + colour; frames 0..3 sizes, 4 special, 5 outline
def gem(col):
    return ([C(22, 22, col), C(20, 20, col), C(16, 16, col), C(24, 24, col), C(22, 22, col, 'panel'), C(22, 22, col, 'box')],
            [seq(0, dur=4), seq(4, 0), seq(0), seq(1, 2), seq(0, 1, 2, 1, dur=2), seq(0), seq(1, 2, 3, 5, dur=2), seq(2, 3, dur=2)])

# ---- slot 9: 0..7 particles, 8/9 cell shades at the cell's top-left, 10..17 locked gems, 18/19 rings
slot9 = ([C(6, 6, c) for c in GEMS] + [F(28, 28, 0, 0, (60, 60, 90)), F(28, 28, 0, 0, (40, 40, 64))]
         + [C(22, 22, c, 'panel') for c in GEMS] + [C(30, 30, (255, 255, 255), 'box'), C(34, 34, HI, 'box')],
         [seq(18, 19), seq(0, 1), seq(2, 3)] + [seq(10 + f, dur=4) for f in range(8)] + [seq(18, 19, dur=2), seq(19, 18)])

# ---- slot 12: mode-2 tiles. 0/1 checker and 16 base at the cell's top-left; 19..22 cell edges; rest centred pieces
t12 = [C(20, 20, GEMS[i % 8]) for i in range(32)]
t12[0], t12[1], t12[16] = F(28, 28, 0, 0, (50, 44, 30)), F(28, 28, 0, 0, (66, 58, 40)), F(28, 28, 0, 0, BACK)
t12[19], t12[20], t12[21], t12[22] = F(28, 3, 0, 0, LINE), F(3, 28, 25, 0, LINE), F(3, 28, 0, 0, LINE), F(28, 3, 0, 0, HI)
slot12 = (t12, [seq(16)])

# ---- slot 21: climbers, per colour f: frames f and 8 + f; Actor and Effect pick sequence block + colour
# (0 rising, 14 freed, 21 at rest, 28 caught), so sequence k uses colour k % 7
slot21 = ([C(22, 22, c, 'panel') for c in GEMS] + [C(26, 26, c, 'box') for c in GEMS],
          [seq(k % 7, 8 + k % 7, dur=2) for k in range(36)])

# ---- slot 22: mode-3 marker and HUD target (frame 14, anchor 0 at its centre)
slot22 = (fill([C(28, 10, HI), C(28, 10, (255, 255, 255)), C(30, 30, HI, 'box')], 14, C(8, 8, HI)) + [C(40, 26, PANEL, 'panel', [(0, 0)])],
          [seq(2, 0, dur=2), seq(0), seq(0, 1, dur=2), seq(0, 1, dur=4), seq(2, 1, 0, dur=2)])

# ---- slot 23: mode-2 mask above the board (0: also drawn over the pieces while the board shifts up), top overlay (5),
# danger line (8, anchors 0/1 its ends) above a board at y 60
slot23 = ([F(240, 60, 0, 0, (30, 26, 20)), F(240, 8, 0, 52, HI), F(240, 8, 0, 52, RED), C(4, 4, GREY), C(4, 4, GREY),
           F(240, 4, 0, 0, BACK), C(4, 4, GREY), C(4, 4, GREY), F(224, 3, 8, 58, RED, 'fill', [(8, 58), (232, 58)])],
          [seq(1, 2, dur=4)])

# ---- generic effect sheets: n centred frames cycling through colours, sequences of two frames
def effects(n_frames, n_seqs, w=24, style='box'):
    return ([C(w, w, GEMS[i % 8], style) for i in range(n_frames)],
            [seq(k % n_frames, (k + 1) % n_frames, dur=2) for k in range(n_seqs)])

# ---- slot 29: menu backdrop / title art, drawn at (0, 0)
slot29 = ([F(240, 320, 0, 0, (16, 20, 44))], [seq(0)])

# ---- slot 30: the menu kit (see /tmp/api/sprites.md for what each anchor places)
k30 = {
    0: C(200, 22, HI, 'box', [(-100, 0), (100, 0)]), 1: C(200, 22, (255, 255, 255), 'box'),
    2: C(204, 24, HI, 'box'), 3: C(200, 22, (255, 255, 255), 'box'),
    4: F(12, 14, -36, -7, GREY),
    5: C(220, 180, PANEL, 'panel', [(0, -80), (-100, -55), (100, 75), (0, 30), (84, 16), (8, 16), (14, 0),
                                    (8, 46), (84, 46), (-100, -80), (100, -80)]),  # 4..8: option arrows, 70 px for the value (6)
    6: C(200, 250, PANEL, 'panel', [(0, -115), (0, -80)]),
    7: C(232, 270, PANEL, 'panel', [(0, -128), (0, -100), (-104, -92), (96, 112), (-100, -120), (100, -120),
                                    (-90, 12), (90, 100), (60, 114), (0, -108), (104, -92), (104, 112), (104, 0)]),
    8: C(228, 250, PANEL, 'panel', [(0, -115), (-100, -107), (100, -107), (-100, -70), (20, -70), (-100, -30), (20, -30),
                                    (-100, 10), (20, 10), (-100, 50), (20, 50)]),
    9: C(228, 250, PANEL, 'panel', [(0, -115), (-84, -70), (10, -76), (-84, -28), (10, -34), (-84, 14), (10, 8),
                                    (-100, 40), (96, 40), (104, -90), (100, -107), (-100, -107), (104, 0), (104, 30),
                                    (10, -76), (10, -34), (10, 8), (10, -62), (10, -20)]),
    10: C(228, 250, PANEL, 'panel', [(0, -115), (-80, 70), (-104, -90), (-100, -107), (100, -107), (0, 90), (30, 0)]),
    11: C(220, 270, PANEL, 'panel', [(0, -125), (0, -100), (-80, 75), (80, 75), (-100, -70), (0, 95), (-100, 95),
                                     (100, 95), (40, -70)]),
    12: C(210, 24, LINE, 'box', [(-100, 0), (100, 0)]),
    13: F(2, 10, 0, -5, BAR), 14: F(2, 10, 0, -5, BAR), 15: F(10, 10, 0, -5, BAR), 16: F(1, 10, 0, -5, BAR),
    17: F(8, 120, -4, 0, GREY), 18: F(10, 12, 0, -6, LINE), 19: F(10, 12, 0, -6, HI),
    20: F(196, 40, -100, -90, HI, 'box'), 21: F(196, 40, -100, -48, HI, 'box'), 22: F(196, 40, -100, -6, HI, 'box'),
    23: F(8, 204, -4, 0, GREY), 24: C(4, 4, GREY),
    25: C(220, 250, PANEL, 'panel', [(0, -115), (0, 0), (0, 0), (0, -50), (0, -80), (-100, -35), (88, 100), (92, -35),
                                     (0, 0), (-100, -115), (100, -115), (96, 0)]),
    26: F(8, 135, 0, 0, GREY), 27: C(10, 10, HI),
}
slot30 = ([k30[i] for i in range(28)], [seq(0, 1, 2, 3, dur=2), seq(4)])

# ---- slot 31: logo (0, centred) and the intro (1..4 drawn from (120, 0))
slot31 = ([C(160, 50, (200, 60, 60), 'panel')] + [F(w, 40, -(w // 2), 140, (200, 60, 60), 'panel') for w in (40, 80, 120, 160)],
          [seq(1, 2, 3, 4, dur=6), seq(0)])

# ---- slot 32: 0..3 medal overlays (bottom-right corner), 4 trophy overlay, 5..32 icons (24x24 centred)
slot32 = ([F(8, 8, 4, 4, c) for c in [(200, 120, 60), (190, 190, 200), (240, 200, 40), (120, 220, 240)]]
          + [C(26, 26, HI, 'box')] + [C(24, 24, GEMS[i % 8] if i < 19 else GREY) for i in range(5, 33)], [seq(0)])

SLOTS = {0: slot0, 1: slot1, 2: slot2, 3: slot3, 9: slot9, 10: effects(4, 2, 28),
         11: ([C(4, 4, GREY)], [seq(0)]), 12: slot12, 21: slot21, 22: slot22, 23: slot23,
         24: ([F(28, 28, 0, 0, GEMS[i % 8], 'box') for i in range(11)], [seq(i) for i in range(10)]),
         25: effects(8, 8, 30), 26: effects(8, 16, 26), 27: effects(8, 32, 20), 28: effects(2, 2, 30),
         29: slot29, 30: slot30, 31: slot31, 32: slot32, 33: ([C(224, 6, HI)], [seq(0)])}
for i, col in enumerate([(20, 40, 30), (40, 24, 40), (20, 30, 50), (50, 40, 20), (30, 30, 30)]):
    SLOTS[4 + i] = backdrop(col)
for i, col in enumerate(GEMS):
    SLOTS[13 + i] = gem(col)


def pixels(w, h, col, style):
    edge = tuple(min(255, c + 90) for c in col)
    rows = []
    for y in range(h):
        row = []
        for x in range(w):
            border = x in (0, w - 1) or y in (0, h - 1)
            if style == 'fill' or (style == 'panel' and not border):
                row.append(col + (255,))
            elif border:
                row.append((edge if style == 'panel' else col) + (255,))
            else:
                row.append((0, 0, 0, 0))
        rows.append(row)
    return rows


def png(width, height, rows):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    raw = b''.join(b'\0' + bytes(v for p in row for v in p) for row in rows)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def build(frames, seqs):
    """Packs the distinct frame pictures in shelves, 256 px wide; returns definition and PNG bytes."""
    places, x, y, shelf = {}, 0, 0, 0
    for w, h, _, _, col, style, _ in frames:
        key = (w, h, col, style)
        if key in places:
            continue
        if x + w > 256:
            x, y, shelf = 0, y + shelf + 1, 0
        places[key] = (x, y)
        x, shelf = x + w + 1, max(shelf, h)
    height = y + shelf
    sheet = [[(0, 0, 0, 0)] * 256 for _ in range(height)]
    for (w, h, col, style), (px, py) in places.items():
        for j, row in enumerate(pixels(w, h, col, style)):
            sheet[py + j][px:px + w] = row
    out = [len(frames)]
    for w, h, ox, oy, col, style, anchors in frames:
        px, py = places[(w, h, col, style)]
        out += [px, py, w, h, ox, oy, len(anchors)] + [v for a in anchors for v in a]
    out.append(len(seqs))
    for s in seqs:
        out += [len(s)] + [v for e in s for v in e]
    return struct.pack('<%dh' % len(out), *out), png(256, height, sheet)


if __name__ == '__main__':
    for slot, (frames, seqs) in sorted(SLOTS.items()):
        definition, image = build(frames, seqs)
        with open(os.path.join(OUT, str(DATA_IDS[slot])), 'wb') as f:
            f.write(definition)
        with open(os.path.join(OUT, str(DATA_IDS[slot] + 1)), 'wb') as f:
            f.write(image)
