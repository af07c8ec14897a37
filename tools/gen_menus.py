#!/usr/bin/env python3
"""Writes src/main/resources/105, the menu scenes, in the byte order Entity.load reads (little-endian shorts).

Sprite idx: 0 = slot 29 (background), 1 = slot 30 (menu kit), 2 = slot 0 (soft keys), 3 = slot 31 (logo).
Targets: scene id, -1 nothing, -2 quit, 8 open the scene's dialog, 9 close it, 11 reset statistics, 7 new game, 10 continue."""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', '105')


def b(*v):
    return struct.pack('<%db' % len(v), *v)


def h(*v):
    return struct.pack('<%dh' % len(v), *v)


def scene(sid, left, right, mode, confirm, back, *children):
    return b(8, len(children), sid, left[0], left[1], right[0], right[1], mode, confirm, back) + b''.join(children)


def lst(x, y, role, hidden, pitch, window, align, rows, font=2, blink=0):
    return (b(9) + h(x, y) + b(len(rows), role, hidden) + h(0, pitch, 0, 0, window)
            + b(align, 0, 0, font, blink, 0) + b''.join(rows))


def row(text, confirm, back, flags=0):
    return b(10) + h(text) + b(flags, confirm, back)


def deco(x, y, sprite, frame):  # type 11, kind 2: one frame at (x, y)
    return b(11) + h(x, y) + b(0, 0, 2, sprite, frame, 0) + h(-1)


def scroll(x, y, text):  # type 13, shown, scrolled by up/down
    return b(13) + h(x, y) + b(0) + h(text, 0, 0) + b(0, 0, 0, 0, 0)


def dialog(kind, frame, text, choice, confirm):  # type 15 on the options box (120, 150), hidden until opened
    return (b(15) + h(120, 150) + b(0, 1, 0, kind, 1, frame, 0) + h(text, 120, 160)
            + b(choice, confirm, 9) + b(*(OK + BACK)))


def note(text, y):  # type 15 kind 4: wrapped text shown with the scene's dialog, no soft keys of its own
    return b(15) + h(120, 150) + b(0, 1, 0, 4, 1, 0, 0) + h(text, 120, y) + b(1, -1, 9, -1, 0, -1, 0)


def pager(*pages):
    return b(16, len(pages), 0) + b''.join(pages)


def page(hidden, frame, cursor):
    return b(17) + h(120, 150) + b(hidden, 1, frame, cursor)


NONE, OK, BACK = (-1, 0), (2, 1), (2, 2)
BG = deco(0, 0, 0, 0)

data = b''.join([
    # 0 main menu: Play, More Games, Options, Help, Awards, About, Exit (behind its confirmation); child 1 is the list
    scene(0, OK, BACK, 0, -1, -1, BG,
          lst(120, 96, 100, 0, 28, 196, 2, [row(14, 5, 8), row(12, 14, 8), row(24, 1, 8), row(26, 2, 8),
                                            row(15, 4, 8), row(27, 3, 8), row(23, 8, 8)]),
          deco(120, 48, 3, 0), dialog(6, 5, 25, 0, -2)),
    # 1 options: Sound, Vibration (toggled in place), Language; child 1 is the box all dialogs align to
    scene(1, OK, BACK, 0, -1, -1, BG, deco(120, 150, 1, 5),
          lst(24, 158, 0, 0, 30, 90, 0, [row(35, -1, 0), row(34, -1, 0), row(36, 12, 0)], font=3)),
    # 2 help: four pages of scrolling text; child 1 is the box of help and about
    scene(2, NONE, BACK, 1, -1, 0, BG, deco(120, 160, 1, 7), scroll(120, 160, 44)),
    # 3 about: text 8 and the MIDlet version
    scene(3, NONE, BACK, 1, -1, 0, BG, deco(120, 160, 1, 7), scroll(120, 160, 8)),
    # 4 awards: scores, medals, trophies, profile; confirm opens the reset-statistics dialog
    scene(4, OK, BACK, 1, 8, 0, BG,
          pager(page(0, 8, 0), page(1, 9, 1), page(1, 9, 1), page(1, 10, 0)),
          dialog(6, 5, 22, 0, 11)),
    # 5 play: the four modes; a saved mode asks Continue / New game (that list must be the last list)
    scene(5, OK, BACK, 0, -1, -1, BG,
          lst(120, 100, 100, 0, 36, 144, 2, [row(39, 8, 0), row(40, 8, 0), row(41, 8, 0), row(42, 8, 0)]),
          dialog(2, 5, -1, 1, -1), note(30, 105),
          lst(120, 140, 50, 1, 35, 70, 2, [row(28, 10, 9), row(16, 7, 9)])),
    # 12 language: confirm applies the highlighted language at once (so its own target stays -1)
    scene(12, OK, BACK, 1, -1, 1, BG, deco(120, 150, 1, 6),
          lst(120, 95, 0, 0, 30, 150, 2, [row(t, -1, 1) for t in range(307, 312)], font=3)),
    # 14 More Games: the stand-in screen draws itself
    scene(14, NONE, NONE, 0, -1, -1),
])

with open(OUT, 'wb') as f:
    f.write(data)
