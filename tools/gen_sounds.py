#!/usr/bin/env python3
"""Writes the placeholder sounds src/main/resources/14 .. 25: short one-track MIDI files (a few notes each)."""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
# id -> notes (MIDI note numbers), each an eighth note
SOUNDS = {14: [72], 15: [76], 16: [79], 17: [72, 79], 18: [67, 72], 19: [60, 64, 67, 72],
          20: [84, 79], 21: [72, 67, 64, 60], 22: [79, 84], 23: [64, 60], 24: [60, 67, 72, 76, 79], 25: [88]}


def midi(notes, ticks=96):
    track = bytes([0x00, 0xC0, 80])  # program: square lead
    for note in notes:
        track += bytes([0x00, 0x90, note, 100, ticks // 2, 0x80, note, 0])
    track += bytes([0x00, 0xFF, 0x2F, 0x00])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, ticks) + b'MTrk' + struct.pack('>I', len(track)) + track


for sound_id, notes in SOUNDS.items():
    with open(os.path.join(OUT, str(sound_id)), 'wb') as f:
        f.write(midi(notes))
