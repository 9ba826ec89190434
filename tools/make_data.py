#!/usr/bin/env python3
"""Writes the game's data files and its plain placeholder images into src/main/resources/bin.

Formats are the ones the game reads: uidata.bin (GameUI.loadLayoutData), anim.bin (Animation.read),
sprites.bin and stage<n>.bin (GameWorld). Run from the repository root: python3 tools/make_data.py
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "bin")


def shorts(*values):
    return b"".join(struct.pack(">h", v) for v in values)


def table(rows):
    """A count, then each row of shorts led by its length (GameWorld.readTable)."""
    return shorts(len(rows)) + b"".join(shorts(len(r), *r) for r in rows)


def utf(text):
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def png(name, width, height, rgb):
    """A plain image of one colour."""
    raw = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# ---- uidata.bin: sub-images, then layouts [id][state][frame] of (sub-image, x, y) from the screen's centre

def uidata():
    subs = [[3, 0, 0, 68, 20]]  # 0: the HUD's backing, from gameui.png

    def box(w, h):
        subs.append([-1, 0, 0, w, h])
        return len(subs) - 1

    def frame(*parts):
        return [v for p in parts for v in p]

    def at(w, h, x, y):
        return (box(w, h), x, y)

    dialog = frame(at(140, 80, 0, 0), at(120, 16, 0, -28), at(120, 30, 0, -4), at(140, 80, 0, 0),
                   at(1, 1, 0, 0), at(1, 1, 0, 0), at(40, 16, -40, 24), at(40, 16, 40, 24))
    mission = frame(at(168, 84, 0, -66), at(150, 16, 0, -98), at(150, 56, 0, -54))
    unused = frame(at(1, 1, 0, 0))
    hud = frame((0, -54, -100), at(60, 6, -54, -103), at(60, 4, -54, -96))
    layouts = [[], [], [], [],
               [[unused, unused, dialog, mission]],
               [[hud, frame(at(44, 44, 64, 86)), frame(at(50, 8, 59, -103)), frame(at(50, 8, 59, -94)),
                 frame(at(50, 8, 59, -85))]],
               [[frame(at(120, 80, 0, 0))]]]
    data = table(subs) + shorts(len(layouts))
    for states in layouts:
        data += shorts(len(states))
        for frames in states:
            data += table(frames)
    write("uidata.bin", data)


# ---- sprites: one plain frame each (width, height, colour)

SPRITES = [
    (24, 24, (48, 160, 48)),    # 0 the player's body
    (8, 8, (16, 80, 16)),       # 1 turret
    (24, 24, (160, 48, 48)),    # 2 enemy tank
    (8, 8, (80, 16, 16)),       # 3 enemy turret
    (24, 24, (48, 80, 192)),    # 4 allied tank
    (10, 20, (192, 160, 96)),   # 5 infantry
    (40, 32, (128, 48, 128)),   # 6 boss
    (32, 32, (112, 80, 48)),    # 7 building
    (12, 12, (48, 192, 192)),   # 8 pick-up
    (4, 4, (255, 224, 64)),     # 9 shot, spark
    (16, 16, (255, 128, 32)),   # 10 blast
    (6, 6, (255, 255, 255)),    # 11 mark
    (28, 10, (96, 96, 96)),     # 12 rubble
]


def sprites():
    write("sprites.bin", table([[0, 0, w, h] for w, h, _ in SPRITES]))
    for i, (w, h, rgb) in enumerate(SPRITES):
        png("sprite%d.png" % i, w, h, rgb)


# ---- anim.bin

DIR8 = [64, 32, 0, 224, 192, 160, 128, 96]


def toward(angle, radius):
    return round(radius * math.cos(angle * math.pi / 128)), round(radius * math.sin(angle * math.pi / 128))


class Anim:
    def __init__(self):
        self.parts, self.pairs, self.frames, self.boxes, self.hits, self.seqs = [], [], [], [], [], []

    def piece(self, sprite, x, y):
        """A sprite centred on (x, y) from the actor's position (y grows down the screen)."""
        if sprite not in self.parts:
            self.parts.append(sprite)
        if sprite not in self.pairs:
            self.pairs.append(sprite)
        w, h, _ = SPRITES[sprite]
        return (self.pairs.index(sprite), x - w // 2, y - h // 2)

    def frame(self, pieces, box, hit):
        for rects, rect in ((self.boxes, box), (self.hits, hit)):
            if rect not in rects:
                rects.append(rect)
        self.frames.append((self.boxes.index(box), self.hits.index(hit), pieces))
        return len(self.frames) - 1

    def seq(self, frames, width=1, extra=None):
        self.seqs.append([(f, width, (extra or {}).get(i, 0)) for i, f in enumerate(frames)])

    def data(self):
        n = len(self.parts)
        out = shorts(n, *self.parts) + shorts(*([0] * n)) + bytes(n)
        out += shorts(len(self.pairs)) + b"".join(struct.pack(">i", s << 16) for s in self.pairs)
        out += shorts(len(self.frames)) + bytes(v for f in self.frames for v in f[:2]) + bytes(len(f[2]) for f in self.frames)
        offsets = [0]
        for f in self.frames:
            offsets.append(offsets[-1] + len(f[2]))
        out += shorts(*offsets)
        pieces = [p for f in self.frames for p in f[2]]
        out += shorts(len(pieces)) + b"".join(struct.pack(">i", pair << 18 | (x & 0x1ff) << 9 | (y & 0x1ff)) for pair, x, y in pieces)
        out += shorts(len(self.seqs)) + bytes(len(self.seqs)) + bytes(len(s) for s in self.seqs)
        starts = [0]
        for s in self.seqs:
            starts.append(starts[-1] + 2 * len(s))
        out += shorts(*starts) + shorts(sum(len(s) for s in self.seqs))
        out += shorts(*[v for s in self.seqs for f, width, extra in s for v in (f | width << 10, extra)])
        out += shorts(len(self.boxes), len(self.hits)) + shorts(*[v for r in self.boxes + self.hits for v in r])
        return out + shorts(0)


def above(x, y, height):
    return x, y - height


def muzzle(x, y):
    return x, y - 14, x + 1, y - 13


def tank(body, gun, turret):
    """32 sequences, standing on the position (the game aims 16 px above it). With a turret, 0, 2, 25 and 26 are the
    turret in 16 directions (muzzle as hit box) and the body sequences show no direction; without, every sequence shows
    the barrel in 8 directions. 3 (2 without) is the muzzle flash."""
    a = Anim()
    box = (-12, -24, 12, 0)
    flash = a.frame([a.piece(9, 0, 0)], box, box)
    for s in range(32):
        if turret and s in (0, 2, 25, 26):
            a.seq([a.frame([a.piece(gun, *above(*toward(64 - 16 * i, 7 if s != 2 else 4), 14))], box,
                           muzzle(*toward(64 - 16 * i, 16))) for i in range(16)])
        elif s == (3 if turret else 2):
            a.seq([flash] * 3)
        elif turret:
            a.seq([a.frame([a.piece(body, 0, -12)], box, box)] * 16)
        else:
            a.seq([a.frame([a.piece(body, 0, -12), a.piece(gun, *above(*toward(DIR8[i % 8], 12), 14))], box,
                           muzzle(*toward(DIR8[i % 8], 16))) for i in range(16)])
    return a


def infantry():
    a = Anim()
    box = (-5, -20, 5, 0)
    f = a.frame([a.piece(5, 0, -10)], box, box)
    for s in range(59):
        # the falling-back sequences push the soldier 2 px a frame
        a.seq([f] * 4, 2, {i: 0x200 for i in range(4)} if 28 <= s <= 31 else None)
    return a


def boss():
    a = Anim()
    box = (-20, -32, 20, 0)
    gun = (-4, -12, 4, -4)
    for s in range(10):
        if s in (0, 8):
            a.seq([a.frame([a.piece(6, 0, -16), a.piece(11, *above(*toward(DIR8[i], 18), 16))], box, gun) for i in range(8)])
        else:
            # the attacks fire on their third frame
            a.seq([a.frame([a.piece(6, 0, -16)], box, gun)] * 4, 2, {2: 0x100} if s in (5, 7) else None)
    return a


def building(sprite):
    a = Anim()
    w, h, _ = SPRITES[sprite]
    box = (-w // 2, -h, w // 2, 0)
    hit = (-w // 2 - 4, -h - 4, w // 2 + 4, 4)
    whole = a.frame([a.piece(sprite, 0, -h // 2)], box, hit)
    ruin = a.frame([a.piece(12, 0, -5)] if sprite == 7 else [], box, hit)
    a.seq([whole] * 4, 2)
    a.seq([ruin] * 4, 2)
    a.seq([whole] * 4, 2)
    return a


def effects():
    a = Anim()
    box = (-2, -2, 2, 2)
    frames = {9: a.frame([a.piece(9, 0, 0)], box, box), 10: a.frame([a.piece(10, 0, 0)], box, box),
              11: a.frame([a.piece(11, 0, 0)], box, box)}
    for s in range(113):
        sprite = 10 if s in (57, 58, 59, 60, 92) else 11 if s in (76, 78, 88, 89, 110, 111, 112) else 9
        a.seq([frames[sprite]] * (6 if sprite == 10 else 4))
    return a


def anims():
    # ids: 0-2 the player's kinds, 3 enemy tank, 4 allied tank, 5 infantry, 6 boss, 7 building, 8 pick-up, 9 effects
    all_ = [tank(0, 1, True), tank(0, 1, False), tank(0, 1, True), tank(2, 3, True), tank(4, 1, True),
            infantry(), boss(), building(7), building(8), effects()]
    write("anim.bin", shorts(len(all_)) + b"".join(a.data() for a in all_))


# ---- stages

COLS = ROWS = 40
TILE = 16
FLAGS_SEEN, FLAGS_TARGET, OURS, ENEMY, BOSS = 16, 8, 32, 128, 256


def stats(cls, ident, flags, state, anim, seq, x, y, rect=(0, 0, 0, 0), script=-1, facing=4):
    return [cls, ident, flags, state, 50, script, anim, seq, x, y] + list(rect) + [0, facing, facing]


def stage(n, mission, walls, edge, tank_at, soldier_at, building_at, boss_rect, boss_at, zone, minutes):
    codes = [0] * (COLS * ROWS)
    for c in range(COLS):
        codes[c] = codes[(ROWS - 1) * COLS + c] = 1
    for r in range(ROWS):
        codes[r * COLS] = codes[r * COLS + COLS - 1] = 1
    for c0, r0, c1, r1 in walls:
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                codes[r * COLS + c] = 1
    row, c0, c1 = edge
    for c in range(c0, c1 + 1):
        codes[row * COLS + c] = 2
    codes[(row + 1) * COLS + c1] = 3  # beside the edge's end no jump starts

    bx, by = building_at
    zx0, zy0, zx1, zy1 = zone
    hp = 60 + 20 * n
    actors = [
        stats(0, 0, FLAGS_SEEN | FLAGS_TARGET | OURS, 0, 0, 1, 120, 560),
        # the rules: win when no enemy is left within the time, lose when it runs out (or the player falls)
        stats(30, 1, 0, 0, -1, 0, 0, 0) + [0, 0, 3, minutes, -1, 0, -1, 0, 0, 0, 4, minutes, -1, 0, -1, 0, -1, 0, 0],
        # an enemy tank: hp, max, -, -, -, -, mobile, shot, reload, damage, no second gun, -, -, reach x, reach y, -, -,
        # turret and body turn ticks, turret, -, speed, sight x, sight y, fire chance, -, explosion, lives
        stats(15, 2, FLAGS_SEEN | FLAGS_TARGET | ENEMY, 9, 3, 1, *tank_at)
        + [hp, hp, 0, 0, 0, 0, 1, 2, 20, 8, -1, 0, 0, 140, 112, 0, 0, 2, 2, 0, 0, 2, 220, 176, 400, 0, 0, 1 + n % 2],
        # infantry: hp, speed, rush speed, descent step, descent length, descends first, -, mobile, kind A, sight x, y, reach x, y,
        # gun (shot, damage, reload, chance), second gun (shot, damage, reload, chance), kind B's gun, -
        stats(12, 3, FLAGS_SEEN | FLAGS_TARGET | ENEMY, 0, 5, 0, *soldier_at)
        + [30, 2, 3, 3, 40, 0, 0, 1, 0, 120, 120, 100, 100, 3, 5, 20, 300, 3, 5, 40, 0, 3, 5, 20, 300, 0],
        # a building that fires and sends soldiers (template 5) while the player is in its rect
        stats(10, 4, FLAGS_SEEN | FLAGS_TARGET | ENEMY, 0, 7, 0, bx, by, (bx - 120, by - 100, bx + 120, by + 150), facing=0)
        + [150, 0, 2, 0, 0, 0, 0, 1, 0, 0, 160, 160, 4, 8, 30, 2, 5, -1, 100, 2, 4, 0, 0, 0, 0],
        stats(12, 5, 0, 0, 5, 0, bx, by + 30)
        + [30, 2, 3, 3, 40, 0, 0, 1, 0, 120, 120, 100, 100, 3, 5, 20, 300, 3, 5, 40, 0, 3, 5, 20, 300, 0],
        # the boss waits at the far side of its area: hp, bursts, -, mobile, -, -, fires, damage, wait ticks, turn ticks, -, -
        stats(21, 6, FLAGS_SEEN | FLAGS_TARGET | BOSS, 0, 6, 0, *boss_at, rect=boss_rect, facing=0)
        + [300, 4, 0, 1, 0, 0, 1, 10, 20, 2, 0, 0],
        # a zone that brings in an allied tank (hidden until its scene) which then drives its script
        stats(31, 7, 0, 0, -1, 0, 0, 0, zone),
        stats(16, 8, FLAGS_TARGET | OURS, 9, 4, 1, zx0 - 40, (zy0 + zy1) // 2, script=0)
        + [80, 80, 0, 0, 0, 0, 1, 1, 16, 10, -1, 0, 0, 140, 112, 0, 0, 1, 2, 0, 0, 2, 220, 176, 500, 0, 0, 1],
    ]
    # pick-ups: heal, grenade, then the three kinds
    for i, kind in enumerate((1, 2, 3, 4, 5)):
        actors.append(stats(11, 9 + i, FLAGS_SEEN, 0, 8, 0, 200 + 40 * i, 600, facing=0)
                      + [1, 0, -1, 0, 3, 0, 1, 1, 0, 0, 0, 0, -1, 0, 0, 0, -1, -1, 0, 0, 0, kind, 1, 100, 0])
    scripts = [[zx1 + 20, (zy0 + zy1) // 2, 2, zx1 + 60, zy0, 4]]

    def key(time, x, y, flags, frame=1):
        return struct.pack(">hBBhhB", time, frame, 0, x, y, flags)

    ay = (zy0 + zy1) // 2
    scene = key(0, zx0 - 40, ay, 0) + key(12, zx1 + 20, ay, 0) + key(16, zx1 + 20, ay, 8)
    data = shorts(COLS, ROWS, TILE, TILE) + bytes(c for c in codes) + bytes(COLS * ROWS) + bytes(codes)
    data += table([[24, 24, COLS * TILE - 24, ROWS * TILE - 24]]) + utf(mission) + table(scripts) + table(actors)
    data += shorts(1, 1, len(scene)) + scene + utf("援军到达！友军坦克加入战斗。")
    data += table([[7, 0, 8]])
    write("stage%d.bin" % n, data)


def stages():
    stage(0, "第一章 防守反击&消灭所有敌军：坦克、步兵、碉堡和敌方首领。&五分钟内完成任务。",
          [(10, 15, 12, 17), (25, 20, 27, 22)], (30, 2, 15), (400, 300), (300, 420), (480, 150),
          (440, 420, 600, 600), (585, 510), (80, 300, 240, 380), 5)
    stage(1, "第二章 绝地反攻&突破敌军防线，摧毁碉堡，击败首领。&五分钟内完成任务。",
          [(15, 10, 17, 14), (22, 25, 30, 26)], (30, 2, 12), (300, 200), (420, 380), (160, 120),
          (440, 400, 600, 600), (585, 500), (60, 420, 200, 500), 5)
    stage(2, "第三章 胜利旗帜&最后的决战：歼灭全部敌军。&六分钟内完成任务。",
          [(8, 8, 10, 20), (20, 5, 22, 12), (28, 18, 34, 19)], (30, 3, 14), (450, 250), (250, 300), (520, 120),
          (40, 40, 200, 200), (56, 120), (300, 440, 460, 520), 6)


def images():
    png("gameui.png", 68, 20, (32, 40, 48))
    png("fenmian.png", 176, 220, (16, 32, 64))
    png("hp.png", 60, 6, (224, 32, 32))
    png("hp1.png", 60, 6, (96, 16, 16))
    png("zhuangdang.png", 60, 4, (240, 208, 48))
    png("shizi01.png", 55, 8, (255, 255, 255))
    png("black-star.png", 5, 5, (0, 0, 0))
    png("red-star.png", 5, 5, (255, 0, 0))
    # tiles by cell code: ground, wall, edge, ground where no jump starts
    tiles = [(72, 120, 56), (96, 96, 96), (136, 104, 56), (88, 104, 56)]
    raw = b"".join(b"\0" + b"".join(bytes(t) * TILE for t in tiles) for _ in range(TILE))
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    write("tiles.png", b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", TILE * 4, TILE, 8, 2, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    uidata()
    sprites()
    anims()
    stages()
    images()
