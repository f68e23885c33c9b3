#!/usr/bin/env python3
"""Writes the game's packs into the folder given (the class path root).

A pack: count:u16, then per entry type:u8 length:u32, then the entries back to back
(all little-endian). Packs: /1 common sprites, /2 character sprites, /3 sounds, /4 text,
/5 object images, /l0../l6 levels. All art and sound is a blank placeholder.
"""
import os
import struct
import sys


def pack(entries):
    """entries: list of (type, bytes)."""
    out = struct.pack('<H', len(entries))
    for kind, data in entries:
        out += struct.pack('<BI', kind, len(data))
    return out + b''.join(data for _, data in entries)


def sprite(frames, steps=3, step_ms=100):
    """frames: list of (x, y, w, h, rgb); drawn as flat boxes around the anchor."""
    out = struct.pack('<BBB', len(frames), steps, step_ms // 10)
    for x, y, w, h, rgb in frames:
        out += struct.pack('<hhBBBBB', x, y, w, h, rgb >> 16, rgb >> 8 & 255, rgb & 255)
    return out


def box(w, h, rgb):
    return (-(w // 2), -(h // 2), w, h, rgb)


NONE = (0, 0, 0, 0, 0)


def common_sprites():
    s = [sprite([box(8, 8, 0xffffff)]) for _ in range(16)]
    s[1] = sprite([(-120, 0, 240, 2, 0x304060), (-120, 0, 240, 2, 0x6080c0)])      # HUD rule
    s[2] = sprite([box(240, 255, 0x101828)])                                       # menu backdrop
    hud = [NONE] * 35
    hud[10] = (-115, -140, 100, 8, 0xffe040)                                       # power full, blink
    hud[11] = (-115, -140, 100, 8, 0xffffff)
    hud[12] = (80, -20, 30, 16, 0x40d040)                                          # go on
    hud[23] = (-115, -140, 100, 8, 0x303040)                                       # power meter
    s[5] = sprite(hud)
    s[6] = sprite([box(160, 100, 0x202840)] * 11)                                  # pause panel
    s[7] = sprite([(-24, -14, 24, 14, 0x506070), (0, -14, 24, 14, 0x506070)])      # softkeys
    s[9] = sprite([box(12, 12, 0xffd040)] * 15, 2, 60)                             # hit sparks
    s[4] = sprite([box(10, 10, 0xffa020)] * 8, 2, 60)
    rows = [NONE] * 6
    rows[4] = box(200, 30, 0x283850)
    rows[5] = box(200, 30, 0x4a6a90)
    s[15] = sprite(rows)
    return s


def character(rgb):
    """Frame n is animation n: a standing body; attacks reach forward, deaths lie down."""
    frames = [(-12, -50, 24, 50, rgb)] * 160
    for a in (63, 64, 65, 67, 68, 70, 104, 32):
        frames[a] = (-12, -50, 40, 50, rgb)
    for a in (105, 101):
        frames[a] = (-25, -14, 50, 14, rgb)
    frames[73] = (-14, -46, 24, 46, rgb)
    return sprite(frames)


def wav(samples):
    data = bytes(samples)
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' +
            struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', len(data)) + data)


def midi(note):
    track = bytes([0, 0x90, note, 64, 0x60, 0x80, note, 0, 0, 0xff, 0x2f, 0])
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


def sounds():
    out = []
    for i in range(26):
        if 10 <= i <= 13 or 20 <= i <= 23:
            out.append((1, midi(48 + i)))
        else:
            out.append((0, wav([128 + (40 if (n // (4 + i % 8)) % 2 else -40) for n in range(800)])))
    return out


TEXT = {
    6: 'Skip', 8: 'Bonus stage', 15: 'Get ready', 28: 'The end', 30: 'Sound: off',
    36: 'New game', 38: 'Continue', 39: 'Exit', 40: 'Resume', 41: 'Main menu', 42: 'Paused',
    58: 'Sound: on', 60: 'Yes', 61: 'No',
    90: 'Thanks for playing. Made with placeholder boxes and plain words.',
    101: 'Stay sharp, stranger. Trouble waits to the east.',
    102: 'Sound is on: the streets hum along.',
    103: 'Sound is off: listen to the quiet.',
    104: 'The gate creaks open.',
    105: 'You leave the gate shut.',
    106: 'Open the gate?',
}


def text():
    return [(0, TEXT.get(i, '').encode('utf-8')) for i in range(120)]


def record(kind, oid, x, y, *values):
    return struct.pack('<%dH' % (5 + len(values)), kind, oid & 0xffff, x, y, len(values),
                       *[v & 0xffff for v in values])


def op(code, *values, byte=None):
    """A track command: the opcode, then its u16 operands (or one byte for opcode 22)."""
    if byte is not None:
        return bytes([code, byte])
    return bytes([code]) + struct.pack('<%dh' % len(values), *values)


def track(kind, flags, keys, actor=None):
    """kind 0 commands, 1 camera, 2 an object (actor id); flags 1 interpolate, 2 loop."""
    out = bytes([kind, flags]) + (struct.pack('<H', actor) if kind == 2 else b'')
    out += struct.pack('<H', len(keys))
    for delay, commands in keys:
        out += struct.pack('<HB', delay, len(commands)) + b''.join(commands)
    return out


def cinematics(scenes):
    """scenes: list of (id, tracks); the file is count:u8, (id:u16 tracks:u8)*, then the tracks."""
    out = bytes([len(scenes)])
    for cid, tracks in scenes:
        out += struct.pack('<HB', cid, len(tracks))
    return out + b''.join(b''.join(tracks) for _, tracks in scenes)


LEVEL0_SCENES = [
    # 10: the camera pans, the stranger walks up, says his piece, the camera comes back
    (10, [track(1, 1, [(1, [op(11, 60, -33)]), (30, [op(11, 200, -33)]), (70, [op(11, 60, -33)])]),
          track(2, 1, [(1, [op(21, 330, 230), op(22, byte=5)]), (40, [op(21, 250, 240), op(22, byte=1)])], 12),
          track(0, 0, [(2, [op(64, 2, 21)]), (45, [op(60, 0, 0, 0)])])]),
    # 11: skippable: a long look ahead; it also sets temp value 0 to 1
    (11, [track(1, 1, [(1, [op(11, 240, -33)]), (100, [op(11, 500, -33)]), (200, [op(11, 240, -33)])]),
          track(0, 0, [(1, [op(66, 2, 1, 0)])])]),
    # 12: in the background, for ever: a bird flies to and fro
    (12, [track(2, 3, [(1, [op(21, 100, 120)]), (60, [op(21, 400, 120)]), (120, [op(21, 100, 120)])], 13)]),
    # 13: a condition: sound setting (save byte 37) against temp value 1 picks cinematic 16 or 17
    (13, [track(0, 0, [(1, [op(66, 2, 1, 1), op(53, 0), op(55, 4, 37, 0, 5, 1), op(56, 0, 16), op(58, 0, 17)])])]),
    # 14 and 15: the answers to the gate's question
    (14, [track(0, 0, [(1, [op(60, 3, 0, 0)])])]),
    (15, [track(0, 0, [(1, [op(60, 4, 0, 0)])])]),
    (16, [track(0, 0, [(1, [op(60, 1, 0, 0)])])]),
    (17, [track(0, 0, [(1, [op(60, 2, 0, 0)])])]),
]


def trigger(oid, x, y, kind, w, h, flags, command, p1=0, p2=0, p3=0):
    return record(4, oid, x, y, kind, w, h, flags, 0, 0, command, p1, p2, p3, 0, 0, 0)


def level(n):
    width = 64 if n == 0 else 32
    objects = [
        record(5, 1, 60, 250, 0, 1, 1, 0, 1),                       # the player
        record(19, 2, 0, 195, width * 15, 105, 1, 0, 1),            # the floor
    ]
    if n == 0:
        objects += [
            record(7, 3, 400, 190, 280, 115, 0xffff, 0, 200, 295, 0),   # battlezone
            record(6, 4, 600, 230, 0, 1, 1, 0, 0, 0, 3, 0, 0, 0, 0, 0),
            record(6, 5, 650, 270, 0, 1, 1, 0, 0, 1, 3, 0, 1, 0, 0, 0),
            record(4, 6, 300, 195, 9, 30, 105, 1, 0, 0, 0, 15, 0, 0, 0, 0, 0),   # damage
            record(1, 7, 315, 247, 10, 0, 1, 0),
            record(4, 8, 760, 280, 14, 60, 19, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0),   # fall
            record(1, 9, 790, 290, 11, 0, 1, 0),
            record(4, 10, 740, 305, 15, 100, 24, 1, 0, 0, 0, 2, 0, 0, 0, 0, 0),  # landing
            record(6, 12, 330, 230, 0, 1, 1, 0, 0, 0, 0, 0, 2, 0, 0, 0),       # the stranger
            record(1, 13, 100, 120, 12, 0, 1, 1),                                # a bird
            trigger(14, 0, 195, 1, 110, 105, 3, 100, 2, 12),                     # background 12
            trigger(15, 140, 195, 1, 30, 105, 3, 100, 0, 10),                    # cinematic 10
            trigger(16, 200, 195, 1, 30, 105, 3, 100, 0, 13),                    # condition 13
            trigger(17, 360, 195, 1, 20, 105, 3, 100, 1030, 11),                 # skippable 11
            trigger(18, 860, 195, 2, 30, 105, 1, 127, 0, 14),                    # the gate's question
        ]
    objects.append(record(4, 11, width * 15 - 40, 195, 1, 30, 105, 1, 0, 0, 114,
                          min(n + 1, 6), 0, 0, 0, 0, 0))                        # exit
    templates = [
        record(15, 0, 0, 0, 8, 40, 30, 8, 0, 40, 20, 0, 6, 0, 0, 0, 0, 0),
        record(15, 1, 0, 0, 10, 60, 32, 7, 0, 50, 24, 0, 8, 0, 0, 0, 0, 0),
        record(17, 0, 0, 0, 0, 0, 10, 20, 10, 0, 0, 0, 0, 0, 0, 0, 0),
    ]
    # tile kinds: 0 sky and 1 wall (blocked, 8), 2 floor (walkable, 2), 3 edge (blocked)
    flags = bytes([0x88, 0x28] + [0] * 126)
    rows = [0] * 7 + [1] * 6 + [2] * 7 + [3] * 2
    tiles = bytes([width, len(rows)]) + b''.join(bytes([r] * width) for r in rows)
    scenes = cinematics(LEVEL0_SCENES if n == 0 else [])
    return pack([(0, b''.join(objects)), (0, b''.join(templates)), (0, flags), (0, tiles), (0, scenes)])


def main():
    root = sys.argv[1]
    os.makedirs(root, exist_ok=True)
    images = [sprite([box(16, 16, 0x808080)]) for _ in range(46)]
    images[10] = sprite([(-15, -52, 30, 105, 0x802020)])        # hazard strip
    images[11] = sprite([(-30, -10, 60, 19, 0x000000)])         # pit
    images[12] = sprite([(-6, -3, 12, 6, 0xf0f0f0)])            # bird
    prompt = [NONE] * 11
    prompt[3] = box(40, 16, 0xffe040)                            # prompt: press fire at a gate
    prompt[10] = box(60, 16, 0x60c0ff)                           # prompt: answer the choice
    images[43] = sprite(prompt)
    packs = {
        '1': pack([(0, s) for s in common_sprites()]),
        '2': pack([(0, character(c)) for c in (0x3070e0, 0xc04040, 0xc08030, 0x909090)]),
        '3': pack(sounds()),
        '4': pack(text()),
        '5': pack([(0, s) for s in images]),
    }
    for n in range(7):
        packs['l%d' % n] = level(n)
    for name, data in packs.items():
        with open(os.path.join(root, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
