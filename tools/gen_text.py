#!/usr/bin/env python3
"""Writes helper data to src/main/resources: /hdr (from the string tables 107..111 there, lines
"id<TAB>text" with | for a line break, which are edited by hand), the font sheets 0..13, the sine
table 106 and the blank splash images 26 and 28.
Usage: python3 tools/gen_text.py"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
LANGS = ['en', 'fr', 'de', 'it', 'es']  # order of texts 307..311


def write(name, data):
    with open(os.path.join(OUT, str(name)), 'wb') as f:
        f.write(data)


def png(w, h, rgba):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    rows = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


# Font sheets: image (unused, 1x1) and record: red, green, blue, lcdui Font size, style.
FONTS = [(0xFFD800, 0, 1),   # 0 titles, highlighted rows: medium bold yellow
         (0xFFFFFF, 0, 1),   # 1 menu rows: medium bold white
         (0x9FE0FF, 0, 0),   # 2 values: medium light blue
         (0xFFFFFF, 8, 0),   # 3 body text: small white
         (0xFF9000, 16, 1),  # 4 banners: large bold orange
         (0xFFFF40, 16, 1),  # 5 banners: large bold yellow
         (0xFFFFFF, 16, 1)]  # 6 banner overlay: large bold white
for i, (rgb, size, style) in enumerate(FONTS):
    write(2 * i, png(1, 1, (0, 0, 0, 0)))
    write(2 * i + 1, bytes([rgb >> 16, rgb >> 8 & 255, rgb & 255, size, style]))

write(106, b''.join(struct.pack('<i', round(math.sin(math.radians(d)) * 65536)) for d in range(91)))
write(26, png(240, 320, (0, 0, 64, 255)))
write(28, png(240, 320, (64, 0, 0, 255)))

hdr = ''
for i in range(len(LANGS)):
    with open(os.path.join(OUT, str(107 + i)), encoding='utf-8') as f:
        texts = dict(line.rstrip('\n').split('\t', 1) for line in f)
    hdr += '%d\t%s\n' % (107 + i, texts[str(307 + i)])
write('hdr', hdr.encode('utf-8'))
