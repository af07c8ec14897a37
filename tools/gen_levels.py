#!/usr/bin/env python3
"""Writes the per-mode level data src/main/resources/97..104 (DataSource.modeFiles) that Level.runStep reads.

Mode m: file modeFiles[2m] is the tagged stream, modeFiles[2m+1] the board origin (s16 x, s16 y).
Stream tags: 0 background (s16 slot - 4, s16 frame, u8, u8), 1 colour weights (8 x s8, -1 = unused),
5 start cell (s8 row, s8 col), 6 HUD record (s16 x, s16 y, u8 kind, u8 slot 0..2 of {1,22,23}, u8 frame,
u8 flags, s16 value, u8, u8). Multi-byte values are little-endian.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')
ORIGIN = (8, 60)
WEIGHTS = (14, 14, 14, 14, 14, 15, 15, -1)

# mode: (background (slot - 4, frame), HUD records (kind, slot, frame, x, y)); HUD frames are centred on (x, y).
# Records above the board (y < 50) get flag 8: HudRenderer draws them in its second pass, over the gems dropping in.
MODES = {
    0: ((0, 0), [(2, 0, 1, 60, 16), (9, 0, 6, 180, 16), (6, 0, 2, 120, 44)]),
    1: ((1, 0), [(2, 0, 8, 120, 12), (4, 0, 3, 120, 37), (7, 0, 5, 120, 57),
                 (3, 0, 4, 120, 290), (1, 0, 7, 120, 307)]),
    2: ((2, 0), [(2, 0, 1, 60, 16), (8, 0, 10, 180, 16), (3, 0, 2, 120, 290)]),
    3: ((3, 0), [(2, 0, 1, 60, 16), (11, 0, 9, 180, 16), (12, 1, 14, 180, 44),
                 (7, 0, 5, 120, 57), (14, 0, 11, 120, 307)]),
}


def write(name, data):
    with open(os.path.join(OUT, str(name)), 'wb') as f:
        f.write(data)


for mode, (background, records) in MODES.items():
    stream = struct.pack('<BhhBB', 0, background[0], background[1], 0, 0)
    stream += struct.pack('<B8b', 1, *WEIGHTS)
    stream += struct.pack('<Bbb', 5, 3, 3)
    for kind, slot, frame, x, y in records:
        stream += struct.pack('<BhhBBBBhBB', 6, x, y, kind, slot, frame, 8 if y < 50 else 0, 0, 0, 0)
    write(97 + 2 * mode, stream)
    write(98 + 2 * mode, struct.pack('<hh', *ORIGIN))
