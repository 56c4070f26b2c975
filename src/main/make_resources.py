#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: run it after changing a table here.

/db (the state machine, menus and game tables), /lang, /text__en.txt (all 107 strings), the charts,
and the placeholders: blank PNG art (/outfits, /images, animations, /numbers, /star, the splash)
and silent music tracks.
"""
import os
import struct
import wave
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(width, height):
    """A blank (fully transparent) RGBA PNG."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    rows = b''.join(b'\0' + b'\0' * 4 * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def strings(items):
    return struct.pack('>H', len(items)) + b''.join(utf(s) for s in items)


# ---- /db: tables of fixed-width big-endian columns -----------------------------------------
def table(widths, rows):
    out = bytes([len(widths)]) + bytes(widths) + struct.pack('>H', len(rows))
    for row in rows:
        for w, v in zip(widths, row):
            out += (v & (1 << 8 * w) - 1).to_bytes(w, 'big')
    return out


NONE = 255
# Ops (runOp): 1 startTitle, 2 handleNextLevel, 3 startLevel, 4 stopAll, 5 initDefaults (choose the
# mode), 7 startMenu (core loading), 8 processFrame2 (play), 11 updateRanking (save scores),
# 12 finishMenu (level list), 13 finishLevel, 14 advanceStage (mode loading), 19 recordMark,
# 23 resumeGame, 24 pauseGame, 27 saveSettings, 32 toggleMusic, 33 resetState, 34 retryIfReady,
# 35 saveState, 36 restoreState.
# Conditions (checkOp): 1 a mode is chosen, 2 GetMore-Enabled, 3 next level open, 4 level
# unlocked; +128 negates.
# state: (step op, exit op, enter op, after-paint op, timeout, page kind, page slot)
STATES = {
    1: (0, 0, 0, 0, 0, 0, 0),        # splash
    2: (0, 0, 1, 0, 0, 0, 0),        # main menu
    4: (0, 0, 0, 0, 0, 1, 0),        # help topics
    7: (0, 0, 0, 0, 0, 1, 1),        # modes and best scores
    8: (0, 0, 12, 0, 0, 1, 2),       # level list
    9: (14, 0, 0, 0, 0, 0, 0),       # loading a mode
    13: (0, 0, 0, 0, 0, 1, 3),       # level results: accuracy and grade
    14: (8, 0, 0, 0, 0, 0, 0),       # play
    15: (0, 0, 24, 0, 0, 0, 0),      # pause menu
    20: (0, 0, 0, 13, 0, 1, 4),      # level complete: score and best
    24: (0, 0, 0, 0, 0, 1, 0),       # the mode's instructions
    29: (0, 0, 0, 0, 0, 0, 0),       # quit?
    33: (7, 0, 0, 0, 0, 0, 0),       # loading at start-up
    35: (0, 0, 0, 0, 2500, 0, 0),    # out of energy
    37: (0, 0, 35, 0, 0, 1, 1),      # difficulty
    38: (0, 0, 0, 0, 1, 0, 0),       # after loading
    39: (0, 0, 0, 0, 0, 1, 2),       # about
    45: (0, 27, 0, 0, 0, 0, 0),      # options
    46: (0, 11, 0, 0, 0, 0, 0),      # reset scores?
    49: (0, 0, 0, 0, 0, 0, 0),       # try again?
}
t0 = []
for s in range(52):
    step, exit_, enter, after, timeout, kind, slot = STATES.get(s, (0, 0, 0, 0, 0, 0, 0))
    t0.append((step | exit_ << 8 | enter << 16 | after << 24, 1 | NONE << 8 | timeout << 16, kind | slot << 8))

# Slot categories: 0 left soft key, 1 right soft key, 5 left soft key and fire, 2 list entry.
CATEGORY = {0: 5, 1: 1, 2: 0, 3: 1, 4: 5, 6: 1, 12: 0, 13: 1, 15: 1, 17: 5, 18: 0}
t1 = [(CATEGORY.get(slot, 2),) for slot in range(33)]

LEFT, RIGHT, FIRE = -2, -5, -8


def act(cond=0, op=0, result=0):
    return cond | op << 8 | result << 16


# (state, slot): (condition, op, result); result -1 quits, -2 fires the list entry, -3 is done,
# -4 goes back, 52 and up run a sub-state.
SLOTS = {
    (1, 39): act(result=33),
    (2, 4): act(result=-2), (2, 8): act(result=7), (2, 19): act(result=45), (2, 23): act(result=39),
    (2, 24): act(result=4), (2, 25): act(result=29), (2, 32): act(cond=2, result=-3),
    (4, 6): act(result=-4),
    (7, 4): act(op=5, result=37), (7, 6): act(result=-4),
    (37, 4): act(op=27, result=8), (37, 6): act(op=36, result=-4),
    (8, 4): act(cond=4, result=9), (8, 6): act(result=-4),
    (24, 0): act(op=3, result=14),
    (14, 12): act(result=15), (14, 13): act(result=15),
    (15, 4): act(result=-2), (15, 6): act(op=23, result=-4), (15, 24): act(result=4),
    (15, 27): act(op=32, result=-3), (15, 31): act(op=4, result=2),
    (15, LEFT): act(op=34, result=-3), (15, RIGHT): act(op=34, result=-3),
    (45, 4): act(result=-2), (45, 6): act(result=-4), (45, 27): act(op=32, result=-3),
    (45, 29): act(result=46), (45, LEFT): act(op=34, result=-3), (45, RIGHT): act(op=34, result=-3),
    (46, 2): act(op=33, result=-4), (46, 3): act(result=-4),
    (29, 2): act(result=-1), (29, 3): act(result=-4),
    (20, 0): act(result=13), (20, 15): act(op=4, result=2),
    (13, 15): act(op=4, result=2), (13, 17): act(cond=3, op=2, result=24),
    (35, 33): act(result=49),
    (38, 33): act(result=52),
    (49, 2): act(result=24), (49, 3): act(op=4, result=2),
    (39, 6): act(result=-4),
}
t4 = [(state | slot << 16, value) for (state, slot), value in SLOTS.items()]
# Sub-state 52 (after loading): a chosen mode goes on to its instructions, else the main menu.
t2 = [(0,)]
t3 = [(act(cond=1, result=24),), (act(result=2),)]
t6 = [(-1,)] * 50
t8 = [(0, 0x808080), (10, 0xFF8000), (20, 0xFFFF00), (30, 0xFFFFFF), (35, 0x80FFFF), (40, 0x80FF80),
      (45, 0xFF80FF)]
t10 = [(300, 200, 100)] * 9 + [(900, 600, 300)] * 3
t11 = [(0, 1, 1, 1, 1, 1, 1)] * 28
t12 = [(20, 40, 60, 80, 95, c) for c in (0x3050C0, 0x30A050, 0xA03090, 0xC08020)]
EMPTY = table([1], [])
tables = [table([4, 4, 4], t0), table([1], t1), table([1], t2), table([4], t3), table([4, 4], t4), EMPTY,
          table([1], t6), EMPTY, table([2, 3], t8), EMPTY, table([2, 2, 2], t10), table([1] * 7, t11),
          table([1] * 5 + [3], t12)]
write('db', b'\0\0\0' + bytes([len(tables)]) + b''.join(tables))

# ---- strings ---------------------------------------------------------------------------------
SLOT_LABELS = ['OK', 'Cancel', 'Yes', 'No', 'Select', 'OK', 'Back', 'More', 'Play', 'Continue', 'Restart',
               'Levels', 'Pause', 'Pause', 'Scores', 'Menu', 'Retry', 'Next', 'Open', 'Options', 'Language',
               'Records', 'Credits', 'About', 'Help', 'Quit', 'Vibration', 'Sound', 'Music', 'Reset scores',
               'Sound off', 'Main menu', 'More games']
TEXTS = [
    'Paused', 'Loading...', 'Loading...', 'Help', 'Choose a level', 'Dancer', 'Game menu', 'Difficulty',
    'Best scores', 'About', 'Options', 'Level {0}', 'Level {0} results', 'Level complete!',
    'Reset all best scores and unlocked levels?', 'Out of energy. Try again?',
    '{h}Help|Choose a topic with left and right.',
    'This level is not open yet. Finish the level before it first.', ' (locked)', 'Quit the game?', 'Dancer',
    'Get ready!'] + SLOT_LABELS + [
    'Dancer', 'Dancer', '{h}Dancer|{c}Version {0}|{c}A four-lane rhythm game.',
    '{c}Score: {0}', '{c}Best score: {1}', '{c}New best score!|{c}Previous best: {1}',
    'Best score:|{c}{0}|{c}All modes: {1}', '{c}Accuracy: {0}%|Rating{r}{3}',
    'How to play', 'Dance floor', 'Lanes', 'Balls', 'Pockets',
    'Choose a mode and a level, then press the lane keys as the notes reach their targets. The '
    'instructions page of each mode names its keys.|Each press is rated Perfect, Good or OK, or is a '
    'Miss. Every four perfect hits in a row raise the score multiplier, up to ten; a weak hit lowers it '
    'and a miss resets it.|Perfect hits give energy, misses take it. With no energy left the level '
    'ends.|Finish a level to open the next one. Your best score in each mode is kept.|{5} or the left '
    'soft key selects, the right soft key goes back, and the left soft key pauses the game.',
    'Notes fall down four lanes. Press {4}, {6}, {7} or {9} as a note reaches its circle.',
    'Notes slide along four lanes to the hit line. Press {4}, {6}, {7} and {9} from the top lane down '
    'as a note reaches it.',
    'A ball glows when a note is coming. Press {4}, {6}, {7} or {9} for the left, right, lower left or '
    'lower right ball as it glows.',
    'The pockets light up one by one. Answer each with {4}, {6}, {7} or {9} as fast as you can.',
    'Dance floor', 'Lanes', 'Balls', 'Pockets', 'Miss', 'OK', 'Good', 'Perfect!', 'Dancer', 'Dancer',
    'Dancer', '{0}', 'x{0}', '{0}', 'Dancer', ',', 'Easy', 'Normal', 'Hard', 'Get ready', 'Go!',
    'Keep going', 'Last notes', 'Watch the pockets!', 'Well done!', 'Out of energy!', 'Game over',
    'Out of energy', 'Try again?', '{0} notes', '{0} notes', '{0} balls', '{0} pockets', 'Change']
assert len(TEXTS) == 107, len(TEXTS)
write('text__en.txt', strings(TEXTS))
write('lang', strings(['en']))

# ---- charts: entry 1 + mode holds its 7 levels of 4-bit steps (0-3 a lane, 5 a rest) ----------
BEATS = (40, 30, 40, 60)


def level_steps(mode, level):
    steps = []
    for i in range(12 + 4 * level):
        steps += [(i * 3 + level + mode) % 4, 5]
    return steps


def chart(mode):
    out = bytes([0, BEATS[mode], 7])
    for level in range(7):
        steps = level_steps(mode, level)
        data = bytes(steps[i] << 4 | steps[i + 1] for i in range(0, len(steps), 2))
        out += bytes([len(data)]) + data
    return out


entries = [bytes([0, 0, 0])] + [chart(m) for m in range(4)]
write('charts', b''.join(struct.pack('>H', len(e)) + e for e in entries) + b'\0\0')

# ---- placeholder art -------------------------------------------------------------------------
FRAMES = 50
outfits = b'\0\0\0' + struct.pack('>H', 1) + b'\0\0\0' + struct.pack('>H', FRAMES)
for _ in range(FRAMES):
    # anchor 0, one tick a step, 8x8, one animation step showing image 0, one image (id 0)
    outfits += bytes([0, 0, 0, 1, 0, 0, 8, 8, 0, 1, 0, 0, 0, 0]) + struct.pack('>HH', 1, 0)
write('outfits', outfits + b'\0\0')
image = png(8, 8)
write('images', b'\0' * 5 + struct.pack('>H', len(image)) + image)
# animations: per mode 7 tracks of one frame, one sprite group at offset 0
anim = bytes([7, 1] + [1] * 7 + [0] + [0, 0, 0] * 7)
write('animations', b''.join(struct.pack('>H', len(anim)) + anim for _ in range(4)) + b'\0\0')
write('numbers', png(32, 16))
write('star', png(8, 8))
write('splash.png', png(120, 60))
write('splash.png2', png(120, 60))

# ---- silent music: track 0 the menus, 1-4 the modes --------------------------------------------
for track in range(5):
    w = wave.open(os.path.join(OUT, 'track%d.wav' % track), 'wb')
    w.setnchannels(1)
    w.setsampwidth(1)
    w.setframerate(8000)
    w.writeframes(b'\x80' * 800)
    w.close()
