#!/usr/bin/env python3
# Writes the data files the MIDlet reads into src/main/resources (run from the project's root):
# /db (scene tables), /levels, /outfits, /images, /fnt, /audio, /swcwen, /swcwde, /$check and the
# placeholder PNGs. Byte formats: see the readers in AppTHQswcw (loadDbTables, readSection,
# loadLevelIndex, loadLevelData, loadOutfits, loadNextImage, loadFonts, loadSoundTable,
# indexStrings, buildCheckReport).
import os
import struct
import zlib

OUT = 'src/main/resources/'
# the languages shipped, as the manifest's Multi-Language-Options lists them
LANGUAGES = ['en', 'de']


def u8(v):
    return struct.pack('>B', v & 0xff)


def u16(v):
    return struct.pack('>H', v & 0xffff)


def s32(v):
    return struct.pack('>i', v)


def write(name, data):
    with open(OUT + name, 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- /db
def table(widths, rows):
    b = u8(len(widths)) + bytes(widths) + u16(len(rows))
    for row in rows:
        for width, v in zip(widths, row):
            b += (v & ((1 << 8 * width) - 1)).to_bytes(width, 'big')
    return b


# T0: one row a scene. c0 = tick | leave << 8 | enter << 16 | first << 24 (actions),
# c1 = redraw | thread << 8 | timeout << 16, c2 = mode | slot << 8 | string << 16.
T0 = [[0, 0xFF00, 0] for _ in range(73)]


def scene(sid, tick=0, leave=0, enter=0, first=0, redraw=1, thread=255, timeout=0, mode=0, slot=0, text=0):
    T0[sid] = [tick | leave << 8 | enter << 16 | first << 24, redraw | thread << 8 | timeout << 16,
               mode | slot << 8 | text << 16]


def menu(sid, enter, clamp=True):
    # handleMenuKeys each tick; the star field scrolls in again in the next menu
    scene(sid, tick=51, enter=enter, leave=41, mode=2 if clamp else 0)


def textbox(sid, slot, text=0, **kw):
    scene(sid, mode=1, slot=slot, text=text, **kw)


# actions (a sound stopped by a level's end or a reload waits until RESUME_SOUND plays it on)
RESUME_SOUND, ENTER_MENU, STARTUP_LOAD, PAUSE_SOUND_RECHECK, ENTER_LANGUAGE_MENU = 28, 8, 9, 13, 14
RELEASE_SPLASH, OPEN_GAME_URL, RESOURCE_SET_801 = 16, 18, 19
LAUNCH_LINK, LOCK_LINK, UNLOCK_LINK, OPENING_LETTERBOX, CLOSE_MESSAGE, LEVEL_SCORE = 23, 24, 25, 26, 27, 31
SAVE_PROGRESS, SAVE_SETTINGS, LOAD_LEVEL_OF_EPISODE, LEVEL_MUSIC, GAME_TICK, FINISH_LEVEL = 32, 33, 36, 37, 38, 39
CLEAR_ANIM, CLEAR_COUNT, SELECT_SAVED_EPISODE, EPISODE_SCORE, UNLOCK_TEXT = 40, 41, 42, 44, 46
RESET_GAME, APPLY_LANGUAGE, MENU_KEYS, LEVEL_RESOURCES, MAIN_MENU_ENTER, STORE_CURSOR = 47, 48, 51, 53, 54, 56
# conditions (| 128 inverts)
DEMO, SETTINGS_UNSAVED, MANY_LANGUAGES, LINK, UNLOCKED_NEW, PROGRESS, EPISODE_LOCKED, ASK_LANGUAGE = 1, 4, 5, 10, 11, 13, 18, 19
FALSE = 12
NOT = 128

scene(0, tick=7, redraw=0)                                   # boot: loadTables, then 39
scene(39, timeout=1, redraw=0)                               # router: boot, or back from a link
scene(27, enter=RESET_GAME, thread=1)                        # splash; the loader runs behind it
scene(52, tick=STARTUP_LOAD, enter=3)                        # language, fonts, strings, saved data
scene(16, tick=MENU_KEYS, enter=MAIN_MENU_ENTER, leave=CLEAR_COUNT, mode=2)   # main menu
menu(8, ENTER_MENU, clamp=False)                             # info: help, about
menu(7, ENTER_MENU)                                          # options
menu(14, STORE_CURSOR)                                       # sound
menu(20, STORE_CURSOR)                                       # swap turn keys
menu(23, ENTER_LANGUAGE_MENU)                                # language
menu(28, STORE_CURSOR)                                       # help topics
scene(24, tick=SAVE_SETTINGS)                                # save settings, back to options
scene(61, tick=SAVE_SETTINGS)                                # save settings, back to the main menu
scene(21, tick=APPLY_LANGUAGE)                               # apply and save the language
scene(53, tick=RESOURCE_SET_801, enter=PAUSE_SOUND_RECHECK, first=RESUME_SOUND)  # load the texts of the new language
textbox(33, 1)                                               # help page
textbox(69, 1)                                               # about
menu(42, EPISODE_SCORE)                                      # episode select
scene(11, tick=LEVEL_RESOURCES, enter=RESUME_SOUND, first=LEVEL_SCORE)   # level loading
textbox(62, 2)                                               # mission intro
scene(40, tick=GAME_TICK, enter=OPENING_LETTERBOX)           # play
scene(50, tick=SAVE_PROGRESS, enter=RESUME_SOUND)            # mission won: save the progress
scene(36, tick=MENU_KEYS, enter=CLEAR_ANIM)                  # in-game menu
textbox(47, 2)                                               # in-game message
textbox(26, 2)                                               # score
textbox(57, 2)                                               # kills and losses
textbox(58, 2)                                               # bonus
textbox(48, 2)                                               # status: level, episode or all done
textbox(59, 2)                                               # unlocked episodes
textbox(55, 2, text=1)                                       # mission complete
textbox(34, 2, text=2, timeout=3000, enter=RESUME_SOUND)     # mission failed
scene(35)                                                    # retry or menu
textbox(3, 1)                                                # demo: welcome
textbox(4, 1)                                                # demo: info
textbox(6, 1)                                                # demo: get the full game
textbox(5, 1)                                                # demo: the game's address
textbox(60, 1)                                               # demo: this episode is in the full game
scene(37, enter=LOCK_LINK, timeout=1500)                     # link: wait
textbox(38, 1)                                               # link: label and address
scene(44, enter=UNLOCK_LINK, redraw=0)                       # link done: loadTables, back to 39

# T1: lane of each item: 0 left soft key, 1 right, 3 right fallback, 5 left fallback and FIRE,
# 2 list entry, 4 unused.
T1 = [[4] for _ in range(72)]
for lane, items in {5: [0, 3, 8, 18], 1: [4, 6, 11, 16, 22, 49], 0: [15, 52], 3: [14],
                    2: [12, 26, 27, 28, 29, 30, 31, 32, 35, 38, 39, 42, 43, 44, 46, 47, 48]}.items():
    for item in items:
        T1[item] = [lane]

# chains (results 73 and up), each ends with a row that always passes
CHAINS = []


def chain(*rows):
    CHAINS.append(rows)
    return 72 + len(CHAINS)


def packed(cond=0, action=0, result=0):
    return cond | action << 8 | (result & 0xffff) << 16


AFTER_LOADING = chain((ASK_LANGUAGE, 0, 23), (DEMO, 0, 3), (0, 0, 16))
AFTER_LANGUAGE = chain((DEMO, 0, 3), (0, 0, 16))
START_EPISODE = chain((EPISODE_LOCKED | NOT, LOAD_LEVEL_OF_EPISODE, 11), (DEMO, 0, 60), (0, 0, 0))
LANGUAGE_BACK = chain((ASK_LANGUAGE, 0, 16), (0, 0, 7))
AFTER_STATS = chain((UNLOCKED_NEW, UNLOCK_TEXT, 59), (0, 0, 55))
ROUTER = chain((SETTINGS_UNSAVED, 0, 27), (0, 0, 16))
T2 = []
T3 = []
for rows in CHAINS:
    T2.append([len(T3)])
    T3 += [[packed(*row)] for row in rows]

# T4: bindings (scene, key) -> condition, action, result. Results: -1 exit, -2 the list entry
# under the cursor, -4 back, 73 and up a chain, else a scene.
BACK, EXIT, ENTRY = -4, -1, -2
B = {
    39: {66: ROUTER},
    27: {68: (0, RELEASE_SPLASH, 52)},
    52: {75: AFTER_LOADING},
    16: {8: ENTRY, 26: (0, SELECT_SAVED_EPISODE, 42), 27: (DEMO, 0, 4), 28: (DEMO | NOT, 0, 8), 30: 20, 31: 7,
         32: EXIT, 52: (PROGRESS, SELECT_SAVED_EPISODE, 11), 49: (LINK, 0, 37), 14: (DEMO, 0, 6)},
    8: {8: ENTRY, 11: BACK, 47: 28, 48: 69},
    7: {8: ENTRY, 11: BACK, 35: 14, 38: 28, 39: (MANY_LANGUAGES | NOT, 0, 16), 46: (MANY_LANGUAGES, 0, 23)},
    14: {8: 24, 11: 24},
    24: {75: 7},
    20: {8: 61, 11: 61},
    61: {75: 16},
    23: {8: 21, 11: LANGUAGE_BACK},
    21: {75: 53},
    53: {75: AFTER_LANGUAGE},
    28: {8: 33, 11: BACK},
    33: {11: BACK},
    69: {11: BACK},
    42: {8: START_EPISODE, 6: BACK},
    11: {75: (0, LEVEL_MUSIC, 62)},
    62: {0: 40},
    40: {22: 36, 73: (0, FINISH_LEVEL, 50), 72: 34, 74: 47, 70: 11},
    50: {75: 26},
    36: {8: ENTRY, 11: 40, 12: 40, 29: 11, 30: (FALSE, 0, 0), 38: 28, 39: 16, 42: 7, 43: (FALSE, 0, 0),
         44: (FALSE, 0, 0)},
    47: {8: (0, CLOSE_MESSAGE, 40), 11: (0, CLOSE_MESSAGE, 40)},
    26: {0: 57},
    57: {0: 58},
    58: {0: 48},
    48: {3: AFTER_STATS, 4: (FALSE, 0, 0)},
    59: {0: 55},
    55: {3: 11, 4: 16},
    34: {66: 35},
    35: {3: 11, 4: 16},
    3: {0: 16},
    4: {3: 6, 4: 16},
    6: {14: (0, OPEN_GAME_URL, 5), 67: 16},
    5: {0: 16},
    60: {18: (0, OPEN_GAME_URL, 5), 6: BACK},
    37: {66: 38},
    38: {0: (0, LAUNCH_LINK, 44)},
}
T4 = []
for sid, keys in B.items():
    for key, hit in keys.items():
        if not isinstance(hit, tuple):
            hit = (0, 0, hit)
        T4.append([sid | (key & 0xffff) << 16, packed(*hit)])

# T5 strings, T6 outfits, T7 sounds: load under any resource mask. T8: star thresholds of each
# episode, (v + 128) * 100 for two and for three stars.
EPISODES = 15
STARS = [[-118, -116], [-110, -104], [-110, -104], [-110, -104], [-110, -104], [-100, -93]]
STARS += [[-118, -116]] * 7 + [[-116, -114]] * 2
db = b'\0\0\0' + u8(9)
db += table([4, 4, 4], T0) + table([1], T1) + table([1], T2) + table([4], T3) + table([4, 4], T4)
db += table([1], [[-1]] * 146) + table([1], [[-1]] * 56) + table([1], [[-1]] * 20) + table([1, 1], STARS)
assert len(db) <= 18054
write('db', db)

# ---------------------------------------------------------------- /levels
# base layer: # wall, c cover, ~ slow ground, , decor; objects on floor: P player start, f the tile
# the squad first faces, * pickup, r strike refill, a/b/k/e enemy kinds 1-4, p patrolling kind 1,
# t trigger, > v < ^ arrows, x block
BASE = {'#': 15, 'c': 24, '~': 13, ',': 1}
OBJECT = {'P': 1, 'f': 44, '*': 42, 'r': 25, 'a': 31, 'b': 32, 'k': 33, 'e': 34, 'p': 43, 't': 5,
          '>': 6, 'v': 8, '<': 10, '^': 12, 'x': 2}
LEVELS = [
    # episode 0: the first mission, with the intro message
    ['################',
     '#..............#',
     '#..............#',
     '#..a....Pf.*.*.#',
     '#..............#',
     '#..............#',
     '################'],
    # episode 1
    ['##############',
     '#.....c......#',
     '#..P..c...*..#',
     '#..f.........#',
     '#.......a....#',
     '#..*.........#',
     '##############'],
    ['############',
     '#....#.....#',
     '#.Pf.#..*..#',
     '#....#.....#',
     '#.........b#',
     '#..~~~..*..#',
     '############'],
    # episode 2
    ['##############',
     '#...........*#',
     '#.P.c..####..#',
     '#.f.c..#..e..#',
     '#......#r....#',
     '#..*.....p...#',
     '##############'],
    ['##############',
     '#............#',
     '#.Pf...v.....#',
     '#......a..*..#',
     '#...c..^.....#',
     '#.*.c.....b..#',
     '##############'],
    # episode 3
    ['############',
     '#*.......k.#',
     '#...####...#',
     '#.P.#..#.*.#',
     '#.f.#..#...#',
     '#..........#',
     '############'],
    ['##############',
     '#............#',
     '#.P..c..t..*.#',
     '#.f..c.......#',
     '#....>...a...#',
     '#.*......r...#',
     '##############'],
    # episode 4
    ['##############',
     '#.....,......#',
     '#.Pf...b..b..#',
     '#...#####....#',
     '#.*.....e..*.#',
     '#.........k..#',
     '##############'],
    ['##############',
     '#.*..........#',
     '#.Pf..c..a...#',
     '#.....c......#',
     '#..~~~..p..*.#',
     '#............#',
     '##############'],
    # episode 5
    ['##############',
     '#...........*#',
     '#.P...###....#',
     '#.f...#r#..a.#',
     '#.....#.#....#',
     '#*.......b...#',
     '##############'],
    ['##############',
     '#............#',
     '#.Pf....a..*.#',
     '#....c.......#',
     '#....c..b....#',
     '#..*.........#',
     '##############'],
    ['##############',
     '#.*........e.#',
     '#.P..####....#',
     '#.f..#..#.k..#',
     '#....#r.#....#',
     '#..a......*..#',
     '##############'],
    # episodes 6 to 14, one level each
    ['##############',
     '#............#',
     '#.Pf..~~~..*.#',
     '#.....~~~....#',
     '#..c.....a...#',
     '#..c..*......#',
     '##############'],
    ['############',
     '#..*.......#',
     '#.P..##..b.#',
     '#.f..##....#',
     '#.......*..#',
     '#..p.......#',
     '############'],
    ['##############',
     '#.....#......#',
     '#.Pf..#..k...#',
     '#.....#...*..#',
     '#.*.......r..#',
     '#......e.....#',
     '##############'],
    ['##############',
     '#*.....c.....#',
     '#.P....c..a..#',
     '#.f.......*..#',
     '#...###......#',
     '#.......b....#',
     '##############'],
    ['############',
     '#.........*#',
     '#.Pf..c....#',
     '#.....c.a..#',
     '#..~~.....*#',
     '#..~~..k...#',
     '############'],
    ['##############',
     '#............#',
     '#.P..v....*..#',
     '#.f..a.......#',
     '#....^..###..#',
     '#.*.....#e...#',
     '##############'],
    ['##############',
     '#..*.........#',
     '#.Pf..####...#',
     '#.....#..#.b.#',
     '#..r..#..#...#',
     '#.......p..*.#',
     '##############'],
    ['##############',
     '#.........*..#',
     '#.P..c...k...#',
     '#.f..c.......#',
     '#.*.....e....#',
     '#......t..*..#',
     '##############'],
    ['################',
     '#..............#',
     '#.Pf..c....a.*.#',
     '#.....c........#',
     '#..*...###..b..#',
     '#......#e#...*.#',
     '################'],
]


def level(rows):
    cols = len(rows[0])
    base = bytearray()
    objects = bytearray()
    for row in rows:
        assert len(row) == cols
        for ch in row:
            base.append(BASE.get(ch, 0))
            objects.append(OBJECT.get(ch, 0))
    return bytes([cols, len(rows)]) + bytes(base) + bytes(objects)


WORLD_SIZES = [5, 5, 5]
EPISODE_SIZES = [1, 2, 2, 2, 2, 3] + [1] * 9
FIRST_LEVELS = [sum(EPISODE_SIZES[:e]) for e in range(EPISODES)]
# bits of the episodes one of which must be done; bit 28: all of them. An episode opens when the one
# before it is done; a world's first one needs both of the two before it.
REQUIREMENTS = [0] + [0x10000000 | 3 << e - 2 if e % 5 == 0 else 1 << e - 1 for e in range(1, EPISODES)]
index = bytes([len(WORLD_SIZES), EPISODES, len(LEVELS)]) + bytes(range(len(LEVELS))) + bytes(WORLD_SIZES)
index += bytes(EPISODE_SIZES) + bytes(FIRST_LEVELS) + b''.join(s32(r) for r in REQUIREMENTS)
sections = [index] + [level(rows) for rows in LEVELS]
write('levels', b''.join(u16(len(s)) + s for s in sections) + u16(0))

# ---------------------------------------------------------------- /outfits and /images
# Placeholder cards: plain squares of one colour (palette entry 1); entry 0 of a palette is
# transparent.
CARDS = [  # (width, height, colour or None for transparent)
    (2, 2, None), (8, 8, (40, 200, 60)), (8, 8, (220, 40, 40)), (6, 6, (250, 220, 40)),
    (10, 4, (50, 50, 50)), (6, 6, (60, 220, 230)), (18, 18, (34, 42, 34)), (18, 18, (48, 38, 28)),
    (18, 18, (28, 34, 52)), (18, 18, (44, 30, 50)), (18, 18, (90, 78, 50)), (12, 12, (250, 220, 40)),
]
TRANSPARENT, PLAYER, ENEMY, YELLOW, SHADOW, CYAN = 0, 1, 2, 3, 4, 5
FLOORS, COVER, BIG_STAR = [6, 7, 8, 9], 10, 11
card_of = {i: TRANSPARENT for i in range(56)}
card_of.update({7: YELLOW, 8: YELLOW, 9: SHADOW, 53: CYAN, 54: BIG_STAR, 55: YELLOW})
card_of.update({i: PLAYER for i in range(10, 15)})
card_of.update({15: ENEMY, 16: ENEMY})
for theme, first in enumerate([17, 26, 35, 44]):     # nine tile pieces a theme; special theme last
    for piece in (1, 2, 3, 4):                        # floor and decor
        card_of[first + piece] = FLOORS[theme]
    card_of[first + 5] = COVER
outfits = b'\0\0\0' + u16(len(CARDS)) + b''.join(bytes([0]) + u16(key) for key in range(len(CARDS)))
outfits += u16(56) + b'\0'
for i in range(56):
    card = card_of[i]
    anchor = 20 if 17 <= i <= 52 else 3                 # tiles from their corner, the rest centred
    outfits += u16(card) + bytes([anchor, 1, 0, 0, 0, 0]) + u8(0) + u16(1) + u16(card)
outfits += u16(len(CARDS))
for width, height, colour in CARDS:
    outfits += u16(2) + bytes([0, 0, 0]) + bytes(colour or (0, 0, 0))
write('outfits', outfits)
images = b'\0' * 5
for width, height, colour in CARDS:
    images += u16(width) + u16(height) + bytes([1 if colour else 0]) * (width * height)
write('images', images)

# ---------------------------------------------------------------- /fnt
# One glyph table (widths and offsets of ' '..'~', no overrides for either language), then three font
# infos: fonts 0 and 1 are the small system font (type 0, size bits 8), font 2 a bitmap font (type 1)
# using glyph table 0, whose preview pictures are outfit entries 7 and 53.
def glyph_table(value):
    return u16(95) + u8(1) + u16(32) + u16(126) + bytes([value]) * 95


fnt = b'\0\0\0' + u8(1) + b'\0\0' + glyph_table(5) + glyph_table(0) + bytes(len(LANGUAGES)) + u8(3)
for info in (bytes([0, 8, 255, 255, 255, 0, 0]) + bytes(7), bytes([0, 8, 255, 255, 255, 0, 0]) + bytes(7),
             bytes([1, 8, 255, 255, 255, 0, 0, 7, 0, 0, 53, 0, 0, 0])):
    fnt += b'\0\0' + u16(len(info)) + info
write('fnt', fnt)


# ---------------------------------------------------------------- /audio
def midi(notes, step=120):
    # format 0, one track, 96 ticks a quarter note
    track = b''
    for note in notes:
        track += b'\x00\x90' + bytes([note, 90]) + bytes([step]) + b'\x80' + bytes([note, 0])
    track += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


SOUNDS = {  # slot: (repeat, music flag, notes)
    0: (0, 0, [72, 76, 79, 84]),        # end of the last episode
    1: (1, 1, [60, 64, 67, 64, 62, 65, 69, 65]),   # menus
    2: (1, 1, [48, 55, 50, 55, 52, 55, 50, 55]),   # missions
    5: (0, 0, [64, 60]),                # energy drops
    7: (0, 0, [67, 72, 76]),            # mission complete
}
audio = b'\0\0\0' + u8(20)
for slot in range(20):
    if slot in SOUNDS:
        repeat, music, notes = SOUNDS[slot]
        data = midi(notes)
        audio += bytes([1, repeat, music, 0xff]) + u16(len(data)) + data
    else:
        audio += b'\0'
write('audio', audio)

# ---------------------------------------------------------------- /swcw + language code
# Item labels are strings 37 + item. Some labels double as screen headings (30 swap turns: 67,
# 31 options: 68, 38 help: 75, 39 menu: 76, 46 language: 83, 47 help: 84, 48 about: 85).
EPISODE_NAMES = {'en': ['Outpost', 'Canyon', 'Foundry', 'Marsh', 'Citadel', 'Summit', 'Harbour', 'Glacier',
                        'Ruins', 'Dunes', 'Reactor', 'Jungle', 'Bastion', 'Spire', 'Stronghold'],
                 'de': ['Vorposten', 'Schlucht', 'Gießerei', 'Sumpf', 'Zitadelle', 'Gipfel', 'Hafen', 'Gletscher',
                        'Ruinen', 'Dünen', 'Reaktor', 'Dschungel', 'Bastion', 'Turm', 'Festung']}
TEXT = {
    'en': {
        9: 'Bonus {0}', 10: 'Score: {0}', 11: 'New best: {0}', 12: 'Level done.', 13: 'Episode done.',
        14: 'All episodes done.', 15: 'Help', 16: 'Bonus', 17: 'Info', 18: 'Info', 19: 'Mission failed',
        20: 'Status', 21: 'Enemies out: {0}|Squad lost: {1}', 22: 'Off', 23: 'On', 24: 'Locked',
        25: 'Best: {0}', 28: 'Info', 29: 'for your kills', 30: '{h}Unlocked:', 32: 'Help',
        33: 'Knocked-out enemies add to your score.', 34: 'Your squad was wiped out.',
        36: 'Your progress is saved.', 37: 'OK', 40: 'Continue', 41: 'Menu', 43: 'Back', 45: 'Select',
        48: 'Back', 49: 'Resume', 51: 'Buy', 52: 'More', 53: 'Back', 55: 'Buy', 59: 'Menu',
        63: 'Play', 64: 'Info', 65: 'Info', 66: 'Restart', 67: 'Swap turns', 68: 'Options', 69: 'Exit',
        72: 'Sound', 73: 'Sound', 75: 'Help', 76: 'Menu', 79: 'Options', 80: 'Quit', 81: 'Quit',
        83: 'Language', 84: 'Help', 85: 'About', 86: 'More games', 89: 'Continue',
        90: 'Mission complete!', 91: 'Mission failed', 92: 'Info', 95: 'Version {0}|{1}',
        96: 'Controls', 97: 'Goal', 100: 'Enemies',
        101: '{h}Controls|2 or UP walks, 8 or DOWN backs off. 4 and 6 turn. '
             '5 or FIRE throws a strike. The right soft key opens the menu.',
        102: '{h}Goal|Pick up every data core on the map. Cover hides your squad.',
        104: '{h}Enemies|Enemies that see your squad drain its energy. Your squad fires at '
             'enemies in front of it. Strikes knock back everything near where they land.',
        105: 'Visit {0}', 106: 'Opening {0}',
        107: 'Walk east and pick up both data cores. Keep away from the enemies behind you.',
        123: 'Demo', 124: 'This is the demo: two episodes are open.',
        125: 'The full game has fifteen episodes.', 126: 'Get the full game?', 130: 'Mission {0}',
    },
    'de': {
        9: 'Bonus {0}', 10: 'Punkte: {0}', 11: 'Neuer Rekord: {0}', 12: 'Level geschafft.',
        13: 'Episode geschafft.', 14: 'Alle Episoden geschafft.', 15: 'Hilfe', 16: 'Bonus', 17: 'Info',
        18: 'Info', 19: 'Mission gescheitert', 20: 'Status', 21: 'Gegner besiegt: {0}|Verluste: {1}',
        22: 'Aus', 23: 'An', 24: 'Gesperrt', 25: 'Rekord: {0}', 28: 'Info', 29: 'für deine Treffer',
        30: '{h}Freigeschaltet:', 32: 'Hilfe', 33: 'Besiegte Gegner erhöhen deine Punkte.',
        34: 'Dein Trupp wurde besiegt.', 36: 'Dein Fortschritt ist gespeichert.', 37: 'OK',
        40: 'Weiter', 41: 'Menü', 43: 'Zurück', 45: 'Wählen', 48: 'Zurück', 49: 'Weiter', 51: 'Kaufen',
        52: 'Mehr', 53: 'Zurück', 55: 'Kaufen', 59: 'Menü', 63: 'Spielen', 64: 'Info', 65: 'Info',
        66: 'Neustart', 67: 'Drehung tauschen', 68: 'Optionen', 69: 'Beenden', 72: 'Ton', 73: 'Ton',
        75: 'Hilfe', 76: 'Menü', 79: 'Optionen', 80: 'Beenden', 81: 'Beenden', 83: 'Sprache',
        84: 'Hilfe', 85: 'Über', 86: 'Mehr Spiele', 89: 'Fortsetzen', 90: 'Mission geschafft!',
        91: 'Mission gescheitert', 92: 'Info', 95: 'Version {0}|{1}', 96: 'Steuerung', 97: 'Ziel',
        100: 'Gegner',
        101: '{h}Steuerung|2 oder HOCH geht, 8 oder RUNTER weicht zurück. 4 und 6 drehen. '
             '5 oder FEUER wirft einen Schlag. Die rechte Softtaste öffnet das Menü.',
        102: '{h}Ziel|Sammle jeden Datenkern der Karte. Deckung versteckt deinen Trupp.',
        104: '{h}Gegner|Gegner, die deinen Trupp sehen, zehren an seiner Energie. Dein Trupp '
             'schießt auf Gegner vor ihm. Schläge werfen alles nahe dem Einschlag zurück.',
        105: 'Besuche {0}', 106: 'Öffne {0}',
        107: 'Geh nach Osten und sammle beide Datenkerne. Halte Abstand von den Gegnern hinter dir.',
        123: 'Demo', 124: 'Dies ist die Demo: zwei Episoden sind offen.',
        125: 'Das volle Spiel hat fünfzehn Episoden.', 126: 'Das volle Spiel holen?', 130: 'Mission {0}',
    },
}
for code in LANGUAGES:
    texts = dict(TEXT[code])
    for e, name in enumerate(EPISODE_NAMES[code]):
        texts[108 + e] = '{h}' + name
        texts[131 + e] = name
    data = b'\0\0\0' + u16(146)
    for i in range(146):
        # modified UTF-8 as DataOutputStream.writeUTF writes it (no NUL or supplementary chars here)
        utf = texts.get(i, '').encode('utf-8')
        record = u16(len(utf)) + utf
        data += u16(i) + u16(len(record)) + record
    write('swcw' + code, data)

# ---------------------------------------------------------------- /$check
# id, slot count, then per slot: type (0 line, 1 text box), limits index (PackedValues), font,
# and one more byte for a text box
CHECKS = [(i, 0, 3) for i in (37, 40, 41, 43, 45, 48, 49, 52, 59, 89)]   # soft-key labels
CHECKS += [(i, 0, 4, 2) for i in (63, 64, 65, 66, 67, 68, 69, 72, 75, 76, 79, 83, 84, 85, 130)]   # list rows
CHECKS += [(i, 1, 1) for i in (101, 102, 104, 107, 124, 125, 126)]      # text boxes of slots 0 and 1
CHECKS += [(i, 1, 2) for i in (10, 11, 21, 90, 91)]                     # text boxes of slots 2 and 3
check = b''
for sid, kind, limits, *font in sorted(CHECKS):
    check += struct.pack('>hbbBb', sid, 1, kind, limits, font[0] if font else 1) + (b'\0' if kind else b'')
write('$check', check + struct.pack('>h', -1))


# ---------------------------------------------------------------- placeholder pictures
def png(width, height, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * width for _ in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    header = struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', header) + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')


for stage in range(4):
    write('splash%d.png' % stage, png(120, 60, (200, 200, 200)))
write('title.png', png(40, 20, (120, 120, 120)))
write('word.png', png(40, 20, (120, 120, 120)))
print({name: os.path.getsize(OUT + name) for name in sorted(os.listdir(OUT))})
