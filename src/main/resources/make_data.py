#!/usr/bin/env python3
"""Writes the game's data files, info.bar and data000.bar .. data017.bar, next to this script.

The data is placeholder data in its plainest working form:
  * every text is "T<id>", where id = (page << 8) | entry is the id the code asks getBlock for;
  * every image is a rectangle of one colour (fonts too: a font is a sprite whose modules are
    the glyphs);
  * every sound is the same one-note MIDI file;
  * the tables hold the entries the code indexes, with values that let each of the player's
    jobs run: the menus and their commands and soft keys, one room to explore
    (a hotspot, an item, an actor and a script), a chapter end, each mini-game, the save
    sections, the loading tips and the sine table.

Formats (as the code reads them; see also the header comments of Sprite.java and Actor.java):
  info.bar      u8 number of bars; s32 N; N x s32 (bar << 24 | entry) for resource ids 0..N-1
  dataNNN.bar   s32 C; C x { s32 length; bytes }
  tables        big-endian: "array(w)" = s32 records; records x w s16,
                "table(w)" = s32 rows; rows x array(w)
  text page     u16 count; count x { u8 length (0xFF: u16 length follows); bytes }
  room data     (actor records, item table rows, scripts) little-endian, as the code reads it

Run it again with:  python3 src/main/resources/make_data.py
Standard library only.
"""

import math
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))

# ---------------------------------------------------------------------------------------------
# Byte helpers


def u8(*v):
    return struct.pack('>%dB' % len(v), *v)


def s16(*v):
    return struct.pack('>%dh' % len(v), *v)


def u16(*v):
    return struct.pack('>%dH' % len(v), *v)


def s32(*v):
    return struct.pack('>%di' % len(v), *v)


def le16(*v):
    return struct.pack('<%dH' % len(v), *[x & 0xFFFF for x in v])


def le32(*v):
    return struct.pack('<%di' % len(v), *v)


# ---------------------------------------------------------------------------------------------
# Tables (GameCanvas.readShortArray / readShortTable / readIntArray / readByteArray)


def short_array(values, width=1):
    """s32 number of records, then the shorts (records x width)."""
    values = list(values)
    assert len(values) % width == 0, (len(values), width)
    return s32(len(values) // width) + s16(*values)


def short_table(rows, width=1):
    """s32 number of rows, then each row as a short_array."""
    return s32(len(rows)) + b''.join(short_array(r, width) for r in rows)


def int_array(values):
    return s32(len(values)) + s32(*values)


def byte_array(values):
    return s32(len(values)) + bytes(v & 0xFF for v in values)


# ---------------------------------------------------------------------------------------------
# Text pages (GameCanvas.loadChunk)

PAGES = 39          # text pages are resources 0..38
PAGE_SIZE = 256     # every entry of every page exists, so any id (page << 8 | entry) is valid


def text_page(entries):
    out = u16(len(entries))
    for e in entries:
        b = e.encode('latin-1')
        out += (u8(len(b)) if len(b) < 0xFF else u8(0xFF) + u16(len(b))) + b
    return out


# The credits (text 9472) show the MIDlet-Version in place of their first "X." (room for 5 bytes
# and the line end).
TEXTS = {9472: 'T9472\nVersion X.X.X\nT9472'}


def placeholder_page(page):
    return text_page([TEXTS.get((page << 8) | e, 'T%d' % ((page << 8) | e)) for e in range(PAGE_SIZE)])


# ---------------------------------------------------------------------------------------------
# Sprites (Sprite.java)
#
# u8 H, H header bytes; u16 modules {u8 w, u8 h, s32 ARGB}; u16 frames {u8 n, n x (u16 module,
# s16 dx, s16 dy)}; u16 animations {u8 n, n x (u16 frame, u8 duration, u8 flags)};
# u8 point lists {u8 n, n x (s16 x, s16 y)}; u8 palettes {s32 RGB}.

ANIMS = 32   # animations every plain sprite has: animation i shows frame i (or the last frame)


def sprite(frames, color, anims=None, points=(), palettes=(), header=(0, 0), centre=False, colours=None):
    """A sprite whose frame k is one module of size frames[k] in one colour.

    frames: (w, h), or (w, h, dx, dy) for a module placed at dx, dy from the anchor.
    anims: list of animations, each a list of frame numbers (duration 1 each); by default
    ANIMS animations of one frame each. points: lists of (x, y). centre: frames are centred on
    the anchor instead of hanging from it. colours: frame number -> colour in place of color,
    for frames drawn on another frame of the sprite, which would not show in its colour.
    """
    frames = [tuple(f) + (((-(f[0] // 2), -(f[1] // 2)) if centre else (0, 0)) if len(f) == 2 else ())
              for f in frames]
    if anims is None:
        anims = [[min(i, len(frames) - 1)] for i in range(max(ANIMS, len(frames)))]
    out = u8(len(header)) + u8(*header)
    out += u16(len(frames))
    for k, (w, h, dx, dy) in enumerate(frames):
        out += u8(w, h) + s32((colours or {}).get(k, color))
    out += u16(len(frames))
    for k, (w, h, dx, dy) in enumerate(frames):
        out += u8(1) + u16(k) + s16(dx, dy)
    out += u16(len(anims))
    for a in anims:
        out += u8(len(a)) + b''.join(u16(f) + u8(1, 0) for f in a)
    out += u8(len(points))
    for p in points:
        out += u8(len(p)) + b''.join(s16(x, y) for (x, y) in p)
    out += u8(len(palettes)) + b''.join(s32(c) for c in palettes)
    return out


# Font palettes: text style 4n draws in palette n (palette 0 is the glyphs' own colour).
FONT_PALETTES = [0xFFFFFF, 0xFFFFFF, 0xFF6060, 0x60FF60, 0x909090, 0xFFD040, 0x60C0FF, 0xFF80FF,
                 0xFF9020, 0xC0C0FF, 0xFFFF80, 0x80FFFF, 0xC08040, 0x40A040, 0x4040C0, 0xE0E0E0]


def font(glyph_w, glyph_h, space):
    """224 glyphs (bytes 32..255 map to glyphs 0..223), each a white rectangle."""
    modules = [(glyph_w, glyph_h)] * 224
    out = u8(2) + u8(glyph_h, space)
    out += u16(len(modules)) + b''.join(u8(w, h) + s32(-1) for (w, h) in modules)
    out += u16(0) + u16(0) + u8(0)
    out += u8(len(FONT_PALETTES)) + b''.join(s32(c) for c in FONT_PALETTES)
    return out


# ---------------------------------------------------------------------------------------------
# Sound: the plainest MIDI file, one note (Sound.play hands it to MMAPI as audio/midi)


def midi(note=60):
    track = (b'\x00\xFF\x51\x03\x07\xA1\x20'            # tempo 500000 us per beat
             + b'\x00\x90' + bytes([note, 0x60])        # note on
             + b'\x60\x80' + bytes([note, 0x00])        # note off after 96 ticks
             + b'\x00\xFF\x2F\x00')                     # end of track
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


# ---------------------------------------------------------------------------------------------
# Containers


def container(entries):
    return s32(len(entries)) + b''.join(s32(len(e)) + e for e in entries)


BARS = 18   # bars 0..17 (1, 2 and 5 texts, 8 sounds, 9 the rest, 17 room data; loader step 4 reads every bar)


# ---------------------------------------------------------------------------------------------
# Resource ids. Each id sits in one bar; info.bar maps the id to (bar, entry).

RES = {}          # id -> (bar, bytes)


def put(rid, bar, data):
    assert rid not in RES, rid
    RES[rid] = (bar, data)


# Text pages, laid out as loadPage reads a bar: one chunk per entry, from the bar's first id.
# Pages 0..36: bar 1, and 38: bar 2, which boot steps 45(1) and 45(2) load whole. Page 37, the
# credits, which creditsScreen drops on leaving: bar 5, which it loads again on opening
# (bars 0, 3, 4, 6 and 7 are empty).
TEXT_BARS = {37: 5, 38: 2}
for page in range(PAGES):
    put(page, TEXT_BARS.get(page, 1), placeholder_page(page))

# Fonts (initFonts): 39 = font 0 (small), 40 = font 1 (large).
put(39, 9, font(5, 7, 4))
put(40, 9, font(7, 9, 5))


def colour(rid):
    """A distinct opaque colour per sprite id, so that different sprites can be told apart."""
    r = (rid * 97) % 200 + 40
    g = (rid * 57) % 200 + 40
    b = (rid * 31) % 200 + 40
    return -0x1000000 | (r << 16) | (g << 8) | b


def plain(rid, size=(12, 12), count=40, **kw):
    """A sprite of `count` frames, all the same size."""
    return sprite([size] * count, colour(rid), **kw)


# ---------------------------------------------------------------------------------------------
# Resource 41: the UI tables, read in this order by loader step 10:
#   softKeySets table(3), panelItemData table(8), eventTemplates array(14), menuRecords table(4),
#   softKeyTexts array(3).

# -- Soft keys (softKeyTexts, 3 shorts per soft-key id: label text, command, 1 = click 72).
# onEvent runs the command of a state's first id on the right soft key (0x10000) and the one of
# its second id on the left soft key (0x20000); updateSoftKeys picks the ids per state.
SK_VERBS, SK_BACK, SK_SAVE, SK_CANCEL, SK_OK = 0, 1, 2, 3, 5
SK_DIALOG, SK_QUIT_MENU, SK_QUIT_STORY, SK_PAUSE, SK_SKIP = 8, 9, 10, 12, 14
SK_END_CREDITS, SK_VIEW_A, SK_VIEW_B, SK_END = 15, 26, 27, 28
SOFT_KEY_COMMANDS = {
    SK_VERBS: (0, 0),         # room: label of the verb wheel, which the left soft key opens
    SK_BACK: (49, 1),         # back: cmd 49 pops the state
    SK_SAVE: (37, 1),         # options: keep and save (cmd 37)
    SK_CANCEL: (38, 1),       # options: cancel (cmd 38)
    SK_QUIT_MENU: (43, 0),    # mini-game from the replay menu: give up (cmd 43 posts the quit event)
    SK_QUIT_STORY: (43, 0),   # mini-game in the story: give up
    SK_PAUSE: (33, 0),        # room: pause popup (cmd 33)
    SK_SKIP: (47, 0),         # room: skip the running script (cmd 47)
    SK_END_CREDITS: (49, 0),  # ending credits: close them, the script goes on to its end (233)
    SK_VIEW_B: (57, 0),       # viewer, a document open: back to its list (cmd 57)
    SK_END: (45, 0),          # end screen (state 16): main menu
}
SOFT_KEYS = 29


def soft_key_label(k):
    return 0x0A00 + k         # texts 2560 + id


def soft_keys():
    out = []
    for k in range(SOFT_KEYS):
        cmd, click = SOFT_KEY_COMMANDS.get(k, (0, 0))
        out += [soft_key_label(k), cmd, click]
    return out


# -- Panel soft keys (softKeySets, one row per panel id given to setScreenPanel:
# [first id (right soft key), second id (left soft key), unused]).
PANELS = 23
PANEL_KEYS = {
    0: (SK_BACK, -1), 1: (SK_BACK, -1), 2: (SK_BACK, SK_OK),      # item list, category bar
    3: (SK_BACK, SK_OK), 4: (SK_BACK, SK_OK),                    # mini-game list, chapters
    7: (-1, -1), 8: (-1, SK_OK), 9: (SK_OK, -1),                 # title, main menu, credits
    19: (SK_BACK, SK_OK),
    20: (SK_CANCEL, SK_SAVE), 21: (SK_BACK, -1), 22: (SK_BACK, SK_OK),
}


def panel_keys():
    return [list(PANEL_KEYS.get(p, (-1, -1))) + [0] for p in range(PANELS)]


# -- Panels (panelItemData, one row per panel, 8 shorts per object:
# type, value, flags, x, y, w, h, child). drawObject: type 0 text id, 1 text block, 2/3 number,
# 4 entry list, 5 box, 6/7 scroll arrows, 8 scrolling text, 9 colour rectangle (value 0xRGB,
# flags & 0xF: 1 fill, 2 outline), 10-13 gradients, 15-25 sprite frames (value = frame), 21
# progress frames, 22 portrait, 24 bar list. Text flags: bits 0-1 font, 2-5 style (palette),
# 0x40 wrap, 0x100 right, 0x200 centre, 0x400 bottom, 0x800 middle, 0x1000 hidden.
HIDE = 0x1000
CENTRE = 0xA00          # centred both ways
F1 = 1                  # font 1


def obj(type_, value=-1, flags=0, x=0, y=0, w=0, h=0, child=-1):
    return [type_, value, flags, x, y, w, h, child]


def hidden(x=0, y=0):
    return obj(9, -1, HIDE, x, y)


def text(tid, x, y, w, h, flags=CENTRE):
    return obj(0, tid, flags, x, y, w, h)


def rect(rgb, x=0, y=0, w=176, h=220, mode=1):
    return obj(9, rgb, mode, x, y, w, h)


def panel(count, items, home=(0, 0)):
    """count objects; items maps object index -> object, the rest are hidden at home."""
    rows = [items.get(i, hidden(*home)) for i in range(count)]
    return sum(rows, [])


PANEL_OBJECTS = {
    # 0, 1: item list (state 2; 1 when a script opened it). The panel slides in from below by its
    # own height, and the state moves 8, 9, 10 and 12 to y 123..170, so every object, hidden ones
    # too, lies in that band (drawn lower, a translucent object would leave the screen). 3 is the
    # box whose bounds place the arrows, 4 the item name, 5/7 "n of m" (kinds 1, 2), 7 (kind 0) or
    # 10 (kinds 1, 2) the list of the item's entries.
    0: panel(13, {0: rect(0x224, 0, 123, 176, 47), 3: rect(0x448, 4, 124, 168, 12, 2),
                  4: text(-1, 16, 125, 144, 9), 7: obj(4, 0, 2, 8, 138, 160, 32)}, home=(0, 123)),
    1: panel(13, {0: rect(0x224, 0, 123, 176, 47), 3: rect(0x448, 4, 124, 168, 12, 2),
                  4: text(-1, 16, 125, 104, 9), 5: obj(2, 0, HIDE, 124, 125, 16, 9),
                  7: obj(2, 0, HIDE, 148, 125, 16, 9), 10: obj(4, 0, 2, 8, 138, 160, 32)}, home=(0, 123)),
    # 2: inventory category bar (state 3)
    2: panel(8, {0: rect(0x224, 0, 170, 176, 36), 4: obj(4, 0, 16, 0, 172, 176, 32)}),
    # 3: mini-game replay list, 4: chapter list (state 10)
    3: panel(8, {0: rect(0x112), 1: text(0x0B42, 0, 4, 176, 16, CENTRE | F1),
                 4: obj(4, 0, 16, 0, 24, 176, 170)}),
    4: panel(8, {0: rect(0x112), 1: text(0x0B43, 0, 4, 176, 16, CENTRE | F1),
                 4: obj(4, 0, 16, 0, 24, 176, 170)}),
    # 6: room message strip (drawn on event 21)
    6: panel(2, {0: text(0x0B46, 0, 24, 176, 12)}),
    # 7: title screen
    7: panel(4, {0: rect(0x013), 1: text(0x0900, 0, 60, 176, 30, CENTRE | F1)}),
    # 8: main menu; object 4 is the entry list (state 8 measures it), 0 the backdrop that
    # sub-menus redraw
    8: panel(6, {0: rect(0x013), 1: text(0x0901, 0, 8, 176, 16, CENTRE | F1),
                 4: obj(4, 0, 16, 0, 30, 176, 170)}),
    # 9: credits backdrop
    9: panel(2, {0: rect(0x000)}),
    # 10: soft-key strip and status line: 3/4 soft-key icons (sprite 17 = uiSprites[0]),
    # 6 status text, 7 hotspot label
    10: panel(8, {3: obj(17, 0, HIDE, 150, 206, 20, 12), 4: obj(17, 1, HIDE, 4, 206, 20, 12),
                  6: text(-1, 0, 190, 176, 12), 7: text(-1, 0, 24, 176, 12)}),
    # 12: room HUD: 1 chapter mark (sprite 19 = uiSprites[3]), 2-4 counters, 5 room name
    12: panel(6, {0: rect(0x000, 0, 0, 176, 24), 1: obj(19, 1, HIDE, 2, 2, 16, 16),
                  2: obj(2, 0, HIDE, 20, 4, 20, 12), 3: obj(9, -1, HIDE), 4: obj(2, 0, HIDE, 44, 4, 20, 12),
                  5: text(-1, 64, 4, 110, 14)}),
    # 14: loading screen with a tip: 4 character (sprite 20 = iconSprites[2]), 5/6 progress
    # (type 21: uiSprites[5]), 8/9 tip title and text, 10 tip text, 11 room name,
    # 12/13 "press 5" prompt, 14 progress caption
    14: panel(15, {0: rect(0x000), 4: obj(20, 0, 0, 8, 40, 60, 80), 5: obj(21, 0, 0, 38, 196, 100, 8),
                   6: obj(9, 0x444, 2, 36, 194, 104, 12), 8: text(-1, 0, 8, 176, 14, CENTRE | F1),
                   9: text(-1, 72, 40, 100, 20), 10: text(-1, 72, 64, 100, 60, 0x40),
                   11: text(-1, 0, 150, 176, 14), 12: text(0x0B4C, 0, 176, 176, 12, CENTRE | HIDE),
                   13: obj(9, 0x444, 2 | HIDE, 30, 174, 116, 16), 14: text(3590, 0, 176, 176, 12)}),
    # 16: popup side panel (popup flag 1)
    16: panel(1, {0: obj(9, 0x888, 2, 0, 0, 30, 12)}),
    # 19: plain text screen
    19: panel(3, {0: rect(0x112), 1: obj(1, 0x0B53, 0x40, 8, 20, 160, 180)}),
    # 20: options: 7 sound, 8 display toggle (values 2832 on / 2827 off), 5/6 their captions,
    # 4 the selection bar, 1 the backdrop
    20: panel(9, {1: rect(0x112, 0, 130, 176, 60), 4: obj(9, 0x437, 1, 2, 142, 172, 10),
                  5: text(0x0B54, 8, 142, 80, 10, 0x800), 6: text(0x0B55, 8, 165, 80, 10, 0x800),
                  7: text(2832, 96, 142, 72, 10, CENTRE), 8: text(2827, 96, 165, 72, 10, CENTRE)}),
    # 21: help pages: 3 title, 5 page text, 6 second text (values from resource 45)
    21: panel(7, {0: rect(0x112), 1: obj(9, 0x224, 1, 0, 100, 176, 24), 3: text(-1, 0, 4, 176, 16, CENTRE | F1),
                  5: obj(1, -1, 0x40, 8, 24, 160, 70), 6: obj(1, -1, 0x40, 8, 128, 160, 70)}),
    # 22: new-game choice: 4 list, 7 description (4620 + entry)
    22: panel(8, {0: rect(0x112), 4: obj(4, 0, 16, 0, 30, 176, 80), 7: obj(1, 4620, 0x40, 8, 120, 160, 60)}),
}


def panels():
    return [PANEL_OBJECTS.get(p, panel(1, {})) for p in range(PANELS)]


# -- Popup templates (eventTemplates, 14 shorts each, copied by copyEventTemplate):
# [0 title, 1 body, 2 icon sheet (uiSprites index), 3 icon frame (-1 none), 4 flags (1 side
#  panel 16, 2 dim the screen, 4 centre), 5 text flags of the options, 6 option list style
#  (drawListItemBackground: 0 plain, 8 highlight bar, 16 menu bar, 32 buttons), 7 x, 8 y, 9 width,
#  10 max height, 11 option list (menuRecords row, -1 none), 12 first soft key, 13 second soft
#  key (its id also picks the confirm keys: 2-6, 17, 18, 25 let the left soft key confirm)]
def popup(title=-1, body=-1, options=-1, first=-1, second=SK_OK):
    # Flag 2 (dim) is left out: its overlay runs from the view's top for 220 rows, past the
    # screen in a room, which MicroEmulator's drawRGB refuses.
    return [title, body, 3, -1, 4, CENTRE, 8, 18, 60, 140, 150, options, first, second]


POPUPS = [
    popup(),                                            # 0 message (emitEvent/queueEvent set 0-3)
    popup(0x0B70),                                      # 1 message
    popup(0x0B71, 6659, options=5),                     # 2 mini-game lost: retry / give up
    popup(0x0B72, 0x0B73),                              # 3 cmd 7
    popup(0x0B74, 0x0B75),                              # 4 cmd 6
    popup(0x0B76, 0x0B77),                              # 5 cmd 9
    popup(0x0B78, options=6, first=SK_BACK),            # 6 cmd 4: quit the game?
    popup(0x0B79, options=7, first=SK_BACK),            # 7 cmd 5: back to the main menu?
    popup(0x0B7A, options=3, first=SK_BACK),            # 8 cmd 33: pause menu
    popup(0x0B7B, options=9, first=SK_BACK),            # 9 cmd 8: overwrite the saved game?
    popup(0x0B7C, options=10, first=SK_BACK),           # 10 cmd 25/29: help topics
]


# -- Entry lists (menuRecords, 4 shorts per entry: flags (1 left out, 2 greyed, 4/8 selectable),
# text, command, argument). Rows 0-4 are fixed by the code, 16 is the inventory category bar,
# the others are the option lists of the popups above.
def entry(tid, cmd, arg=0, flags=4):
    return [flags, tid, cmd, arg]


POP = 0x2000      # argument bit: pop the state after the command
MENU_ROWS = {
    0: [entry(0x0C00, 10),            # Continue (enabled when a save exists)
        entry(0x0C01, 2),             # New game: the choice of menu 22
        entry(2308, 50),              # Extras (Extras.isAvailable decides)
        entry(0x0C03, 24),            # Chapters
        entry(0x0C04, 13),            # Mini-games
        entry(0x0C05, 35),            # Options
        entry(0x0C06, 25),            # Help topics
        entry(0x0C07, 1),             # Credits
        entry(0x0C08, 4)],            # Quit
    # 1: mini-game replay list; commands 15..23 start types 3, 6, 4, 5, 8, 7, 1, 2, 9 (text
    # 0x0C10 + cmd - 15). Entry i is enabled by win bit 1 << i (cmd 13), and the wins set bits
    # 1 type 3, 2 type 6, 4 type 5, 8 type 4, 0x20 type 7, 0x40 type 9, 0x80 type 1, 0x100 type 2.
    1: [entry(0x0C10 + c - 15, c) for c in (15, 16, 18, 17, 19, 20, 23, 21, 22)],
    # 2: chapters; cmd 30 starts room (arg & 0xFF) with currentChapter (arg >> 8) = the chapter
    2: [entry(0x0C20 + i, 30, i << 8 | 2) for i in range(11)],
    # 3: pause menu (popup 8): resume, items (cmd 32: the category bar), save, options, help,
    # main menu (cmd 5: popup 7 asks first), room 0 (cmd 30: no script code changes the room;
    # setSceneState pops back to the room state and loads the room given)
    3: [entry(0x0C30, 49), entry(0x0C35, 32), entry(0x0C31, 46), entry(0x0C32, 35), entry(0x0C33, 25),
        entry(0x0C34, 5), entry(0x0C36, 30, 0)],
    # 4: new-game choice (menu 22): cmd 8 with the difficulty
    4: [entry(0x0C40, 8, 0), entry(0x0C41, 8, 1), entry(0x0C42, 8, 2)],
    5: [entry(0x0C50, 41, POP), entry(0x0C51, 43, POP)],      # retry / give up
    6: [entry(0x0C60, 11), entry(0x0C61, 49)],               # quit: yes / no
    7: [entry(0x0C70, 45), entry(0x0C71, 49)],               # main menu: yes / no
    9: [entry(0x0C90, 48), entry(0x0C91, 49)],               # new game: yes / no
    10: [entry(0x0CA0, 26), entry(0x0CA1, 27), entry(0x0CA2, 28)],   # help pages 0, 1, 2
    16: [entry(0x0D00, 54), entry(0x0D01, 55), entry(0x0D02, 56)],   # item categories 0, 1, 2
}
MENU_ROW_COUNT = 17


def menu_rows():
    return [sum(MENU_ROWS.get(r, []), []) for r in range(MENU_ROW_COUNT)]


put(41, 9, short_table(panel_keys(), 3)
    + short_table(panels(), 8)
    + short_array(sum(POPUPS, []), 14)
    + short_table(menu_rows(), 4)
    + short_array(soft_keys(), 3))


# ---------------------------------------------------------------------------------------------
# Rooms. Three rooms, all the same placeholder room; a new game, the chapters and the story all
# use room 2 (rooms 0 and 1 exist because the code starts at room 2 and the save keeps one byte
# per room).
#
# The room: a backdrop and a character (sprite actors), and two hotspots on the same spot, under
# the pointer's start (the arrows move the pointer from there). A room starts with
# verb 1, under which every hotspot that can be picked runs its use script by itself: hotspot A
# does, at once: a line of conversation, an item, a short pause in which the skip key shows, then
# A switches itself off and sets verb 0. From then on FIRE uses what is under the pointer:
# hotspot B, which opens the item list, where the item is used with verb 7, which opens the
# document viewer (mini-game type 8). Picking the document's link closes the viewer
# and leaves a result in item record 4; back in the room, that result starts the chapter end:
# the chapter report, a save, the end credits and the end of the game (back to the main menu).

ROOMS = 3
STORY_ROOM = 2
ROOM_ACTORS = 166            # 166..168: the actor records of rooms 0..2 (bar 17)
ITEM_TABLE = 169             # the rooms' item table (loadItemTable)
SCRIPTS = 170                # the rooms' script groups (loadScriptGroups)
SPR_BACKDROP = 180           # sprite of the room's backdrop actor
SPR_ACTOR = 181              # sprite of the room's character actor
SPR_PORTRAIT = 182           # portrait of the speaking character (resource 46 row 1)

# Actor definitions (resource 48: actorDefData from actorDefOffsets[def]: type, sprite id, category)
DEF_ROOM, DEF_HOTSPOT, DEF_SPRITE_BACK, DEF_SPRITE_ACTOR = range(4)
DEFINITIONS = [
    (0, -1, 0),                      # the room itself (category 0: GameCanvas.player)
    (0, -1, 1),                      # a hotspot (category 1: projectiles)
    (0, SPR_BACKDROP, 3),            # a sprite actor (category 3: enemies), the backdrop
    (0, SPR_ACTOR, 3),               # a sprite actor, the character
]

# Actor ids (attribute 1; the item table is keyed by them, so they stay below 256)
ID_ROOM, ID_BACKDROP, ID_CHARACTER, ID_HOTSPOT_A, ID_HOTSPOT_B, ID_HOTSPOT_C = 10, 11, 12, 13, 14, 15
ID_HOTSPOT_D = 16            # right of A and B: the tile puzzle (mini-game type 3) in the story
HOTSPOT_A = 3                # position of hotspot A in the room's records

ROOM_NAME = 0x0E00           # texts 3584 + room: shown by the loading screen and the HUD

# Script group ids (== their index in the script resource)
G_IDLE, G_HOTSPOT_A, G_CHAPTER_END, G_VIEWER_EXIT, G_HOTSPOT_B, G_HOTSPOT_C, G_NARRATION, G_HOTSPOT_D = range(8)
G_DROP_ITEMS = 8


def actor(definition, aid, x, y, anim=0, state=1, radius=0, fields=()):
    """Actor record (Actor.load, little-endian), 4n+1 bytes with n = 4 + number of fields."""
    return (le16(definition, aid, x, y) + u8(4 + len(fields))
            + le16(0, anim, state, radius) + le32(*fields))


def hotspot(aid, label, x=68):
    """A hotspot under the pointer's start: state 3 (active, can be picked), radius 24; fields
    2/3 pick box, 4 -1 (no own cursor), 6 label text, 7 cursor (-1 none), 8 cursor type 1."""
    return actor(DEF_HOTSPOT, aid, x, 60, state=3, radius=24,
                 fields=[40, 40, 40, 40, -1, 0, label, -1, 1])


def room_actors(room):
    return b''.join([
        # The room: fields 0/1 size, 4/5 camera and pointer start, 6 cursor mode (0x11000030: the
        # pointer shows), 7 HUD text, 10/11 soft keys (cursorTable ids: right pause, left the
        # verb wheel's label; the code shows skip there while a script runs), 12 music,
        # 13/14 map size.
        actor(DEF_ROOM, ID_ROOM, 0, 0, fields=[176, 160, 0, 0, 88, 80, 0x11000030, ROOM_NAME + room,
                                               0, 0, SK_PAUSE, SK_VERBS, 63, 176, 160]),
        # The backdrop and the character: sprite actors (state 1 = shown), fields 0/1 size,
        # 4 palette (-1 none).
        actor(DEF_SPRITE_BACK, ID_BACKDROP, 0, 0, fields=[176, 160, 0, 0, -1]),
        actor(DEF_SPRITE_ACTOR, ID_CHARACTER, 120, 50, fields=[24, 48, 0, 0, -1]),
        hotspot(ID_HOTSPOT_A, 0x0E10),
        hotspot(ID_HOTSPOT_B, 0x0E11),
        hotspot(ID_HOTSPOT_C, 0x0E12, x=4),  # left of the pointer's start: a message, a choice
        hotspot(ID_HOTSPOT_D, 0x0E13, 136),
    ])


ROOM_ACTOR_COUNT = 7


def room_row(room):
    """Resource 42, 12 shorts per room: 0/1 saved bytes, 2 name, 3 actor records, 4 scripts,
    5 item table, 7 text page << 8 (-1 none), 10 number of actor records."""
    return [0, 0, ROOM_NAME + room, ROOM_ACTORS + room, SCRIPTS, ITEM_TABLE, 0, -1, 0, 0,
            ROOM_ACTOR_COUNT, 0]


# Resource 42: room table, a table read and dropped, and the HUD progress groups (levelGroups:
# 7 rows of (itemDefs row << 8 | column)).
put(42, 9, short_array(sum([room_row(r) for r in range(ROOMS)], []), 12)
    + short_table([], 1)
    + short_table([[0x0000] for _ in range(7)], 1))

for r in range(ROOMS):
    put(ROOM_ACTORS + r, 17, room_actors(r))


# Item table of the rooms (loadItemTable: s32 rows; per row s32 length, bytes). Rows are sorted
# by column 0 (findRow). A row keyed by an actor id: col 3 hint value, col 5 -> the row whose
# col 0 is the use script, col 6 -> the hover script (none here). Rows keyed by a script group
# id only give that id.
def item_table(rows):
    out = s32(len(rows))
    for r in rows:
        out += s32(len(r)) + bytes(r)
    return out


ITEM_ROWS = [[g] for g in range(8)] + [   # rows 0..7: script groups 0..7
    [ID_HOTSPOT_A, 0, 0, 0, 0, G_HOTSPOT_A],  # row 8: hotspot A, use script: row 1
    [ID_HOTSPOT_B, 0, 0, 0, 0, G_HOTSPOT_B],  # row 9: hotspot B, use script: row 4
    [ID_HOTSPOT_C, 0, 0, 0, 0, G_HOTSPOT_C],  # row 10: hotspot C, use script: row 5
    [ID_HOTSPOT_D, 0, 0, 0, 0, G_HOTSPOT_D],  # row 11: hotspot D, use script: row 7
]
assert [r[0] for r in ITEM_ROWS] == sorted(r[0] for r in ITEM_ROWS)
put(ITEM_TABLE, 17, item_table(ITEM_ROWS))


# Script groups of the rooms (loadScriptGroups; runScripts). All little-endian:
#   u16 groups; per group: u16 id, u8 tracks, 2 bytes unused;
#   per track: u8 mode (2 binds the actor u16 id that follows), u8 flag, [u16 actor id],
#              u16 blocks; per block: u16 tick (83 ms each), u8 commands, commands (u16 code +
#              arguments).
# Codes from 100 on take the argument bytes that resource 48's byte array gives them.
def cmd(code, *args):
    return le16(code, *args)


def block(tick, *commands):
    return le16(tick) + u8(len(commands)) + b''.join(commands)


def track(*blocks, mode=0, flag=0):
    return u8(mode, flag) + le16(len(blocks)) + b''.join(blocks)


def group(gid, *tracks):
    return le16(gid) + u8(len(tracks)) + b'\0\0' + b''.join(tracks)


def scripts(*groups):
    return le16(len(groups)) + b''.join(groups)


CHARACTER = 1            # resource 46 row of the speaking character
WHEEL_VERB = 3           # verb wheel entry that hotspot A adds (196); entry 0 is always there
FLAG_ITEM = 5            # itemAttrs record of the item hotspot A gives (kind 2: records 4..68)
FLAG_MINIGAME = 4        # itemAttrs record where a mini-game leaves its result (setMinigameResult)
VERB_VIEWER = 7          # verb of the item use: verb 7 opens mini-game type 8 (the viewer)
# Script 103 names an actor by its position across the rooms, before this room's records.
HOTSPOT_A_INDEX = STORY_ROOM * ROOM_ACTOR_COUNT + HOTSPOT_A
put(SCRIPTS, 17, scripts(
    group(G_IDLE, track(block(0))),
    # Hotspot A: a conversation line (101: text, speaker side 1, on the right, opposite
    # character 0's remarks on side 2, character, animation), the item (124: record FLAG_ITEM
    # gets flag 4, "owned") and a second verb on the wheel (196), one second later hotspot A
    # switches itself off (103: room, actor, state 1 = shown but not picked) and sets verb 0 (192);
    # then chapter 1 is reached (228: lastReachedChapter 1, currentChapter kept) and the game autosaves
    # (230).
    group(G_HOTSPOT_A, track(block(0, cmd(101, 0x0E20, 2, CHARACTER, 0)),
                             block(1, cmd(124, FLAG_ITEM, 4), cmd(196, WHEEL_VERB)),
                             block(12, cmd(103, STORY_ROOM, HOTSPOT_A_INDEX, 1)),
                             block(13, cmd(192, 0)),
                             block(14, cmd(228, 1, -1)),
                             block(15, cmd(230)))),
    # The chapter end, started by fireCellEvents when the room is shown again after a mini-game
    # left its result in record FLAG_MINIGAME (0x208 won: itemDefs column 8, 0x210 lost:
    # column 11): clear the result, the chapter report (224), save (230), the end credits (232),
    # the end of the game (233).
    group(G_CHAPTER_END, track(block(0, cmd(124, FLAG_MINIGAME, 0)),
                               block(1, cmd(224, 5)),
                               block(2, cmd(230)),
                               block(3, cmd(232)),
                               block(4, cmd(233)))),
    # Run by the viewer when the first word of the document is picked: leave a result in
    # record FLAG_MINIGAME (0x210, as a mini-game given up) and close the viewer (217). 217 has a
    # block of its own, so the group ends in the step that closes the viewer: runScripts ends a
    # group in the step that runs its last block only when that block holds one command. A
    # chapter end queued while the group still runs starts once it has ended.
    group(G_VIEWER_EXIT, track(block(0, cmd(124, FLAG_MINIGAME, 0x210)),
                               block(1, cmd(217)))),
    # Hotspot B: the item list, waiting for an item to use with verb VERB_VIEWER (108: list
    # kind 2, flag mask 4, verb).
    group(G_HOTSPOT_B, track(block(0, cmd(108, 2, 4, VERB_VIEWER)))),
    # Hotspot C: a message (199: title, text), a narration (226: text), choices in row 0 (200:
    # row, count, six (text, script group) pairs; group 0 runs nothing), the choice (205: text,
    # row); the first choice runs the narration again, the second drops every item.
    group(G_HOTSPOT_C, track(block(0, cmd(199, 0x0E21, 0x0E22)),
                             block(1, cmd(226, 0x0E26)),
                             block(2, cmd(200, 0, 2, 0x0E24, G_NARRATION, 0x0E25, G_DROP_ITEMS, *[0] * 8)),
                             block(3, cmd(205, 0x0E23, 0)))),
    group(G_NARRATION, track(block(0, cmd(226, 0x0E26)))),
    # Hotspot D: the item list for verb 5 (mini-game type 3).
    group(G_HOTSPOT_D, track(block(0, cmd(108, 2, 4, 5)))),
    # The second choice: the items of the three inventory categories are no longer owned (124).
    group(G_DROP_ITEMS, track(block(0, *[cmd(124, r, 0) for r in (2, FLAG_ITEM, 6, 7, 70)]))),
))


# ---------------------------------------------------------------------------------------------
# Resource 43: items. itemDefs table(3): item definitions, 57 shorts each (19 triples); the code
# reads [2] name, [5] use script, [8]/[11] script group started when the item's record holds
# 0x208 (won) / 0x210 (lost), [14] list group (the verb an item list filters on), [29] viewer
# image, [32] kind, [36..50] document fields, column c >= 12 = triple 3c: low byte 1 = an entry
# with text [3c + 2] (row 0, columns 12..18: the chapters reached, read by activeGroupIndex).
# itemAttrs array(3): 71 records [flags (4 owned), definition row << 8, 0];
# records 2 (kind 0), 4..68 (kind 2) and 70 (kind 1) are the three inventory categories.
def item_def(name, group=0, kind=0, script=-1, won=-1, lost=-1, image=-1, entries=(), document=None):
    row = [0] * 57
    row[2], row[5], row[8], row[11], row[14], row[29], row[32] = name, script, won, lost, group, image, kind
    for column, tid in entries:
        row[column * 3], row[column * 3 + 2] = 1, tid
    if document is not None:
        # A document of the viewer (kind 21): five texts at 38..50, each after its flag (1 =
        # shown, else text 6766), and one link: word 1 of the text
        # at [50] runs script group `document` ([15] first word, [16] last word (0: only the
        # first), [17] the group; [3] 1 = a link, [4]/[5] -1 = no popup with it).
        for k, c in enumerate((38, 41, 44, 47, 50)):
            row[c - 2], row[c] = 1, 0x0F20 + k
        row[3], row[4], row[5], row[15], row[16], row[17] = 1, -1, -1, 1, 0, document
    return row


ITEM_DEFS = [
    item_def(0x0F00),                                               # 0 nothing
    item_def(0x0F01, won=G_CHAPTER_END, lost=G_CHAPTER_END),        # 1 the mini-game result
    item_def(0x0F02, entries=[(12, 0x0F10)]),                       # 2 notebook, one entry
    item_def(0x0F03, group=VERB_VIEWER, kind=21, image=0,           # 3 the hotspot's item: a
             document=G_VIEWER_EXIT),                               #   document of the viewer
    item_def(0x0F04),                                               # 4 a second item
    item_def(0x0F05, group=5),                                      # 5 hotspot D's item (verb 5)
]
OWNED = 4
ITEM_RECORDS = {2: (OWNED, 2), FLAG_MINIGAME: (0, 1), FLAG_ITEM: (0, 3), 6: (OWNED, 4), 7: (OWNED, 5),
                70: (OWNED, 4)}


def item_records():
    out = []
    for i in range(71):
        flags, row = ITEM_RECORDS.get(i, (0, 0))
        out += [flags, row << 8, 0]
    return out


put(43, 9, short_table(ITEM_DEFS, 3) + short_array(item_records(), 3) + short_table([], 1))

# Resource 45: help pages (menuPages table(4)): one row per help topic (menu 21 with
# menuIndex 0..2), 4 shorts per page: 2 unused, then the texts of objects 5 and 6.
HELP = [sum([[0, 0, 0x0F40 + 4 * t + 2 * p, 0x0F41 + 4 * t + 2 * p] for p in range(2)], [])
        for t in range(3)]
put(45, 9, short_table(HELP, 4))

# Resource 46: characterDefs table(1), one row per character: [2] portrait sprite, [5 + 3a] height
# of portrait animation a. Row 0 is character 0, who makes the remark when FIRE hits no
# hotspot (portrait 100, the loader's character: state 0 finds a portrait's side by its sprite,
# so two speakers need two sprites), and also the loading screen: [0] title, [1] text, then from
# [21] pairs of (animation of the loader's character, tip text). Row 1 is the character of the
# room's conversation.
TIPS = [0x0D40, 0x0D41, 100, 0, 0, 80, 0, 0, 80] + [0] * 12 + [0, 0x0D50, 1, 0x0D51]
put(46, 9, short_table([TIPS, [0, 0, SPR_PORTRAIT, 0, 0, 60, 0, 0, 60]], 1))

# Resource 47: save section sizes in bytes (sectionSizes; section s at the sum of 0..s-1).
ITEM_SHORTS = sum(len(r) for r in ITEM_DEFS)
SAVE_SIZES = [25, 2, 2, 2, 2, 2, 76, 3, ROOMS, ROOMS, 0, 216, 2 * ITEM_SHORTS, 0, 260, 60,
              2, 2, 4, 4, 4, 32, 10, 2, 2, 12 * ROOM_ACTOR_COUNT]
put(47, 9, short_array(SAVE_SIZES, 1))

# Resource 48: actor definitions (actorDefData, indexed through actorDefOffsets) and the argument
# bytes of script codes 100..233 (commandArgLengths[code - 100]).
ARG_BYTES = {101: 8, 103: 6, 104: 4, 107: 4, 108: 6, 109: 2, 110: 4, 119: 4, 122: 6, 124: 4,
             129: 6, 130: 4, 132: 4, 142: 4, 143: 6, 144: 4, 146: 2, 150: 8, 152: 7, 156: 2,
             171: 2, 172: 2, 173: 10, 174: 2, 175: 6, 177: 2, 178: 4, 179: 4, 180: 12, 181: 2,
             187: 2, 188: 2, 192: 2, 193: 6, 194: 4, 196: 2, 197: 2, 198: 2, 199: 4, 200: 28,
             201: 4, 203: 4, 204: 2, 205: 4, 206: 8, 207: 10, 208: 2, 209: 2, 210: 2, 211: 2,
             212: 8, 213: 2, 214: 6, 215: 4, 216: 4, 219: 6, 221: 2, 222: 4, 223: 4, 224: 2,
             225: 8, 226: 2, 227: 2, 228: 4, 229: 2, 231: 4}
put(48, 9, int_array(sum([list(d) for d in DEFINITIONS], []))
    + int_array([3 * d for d in range(len(DEFINITIONS))])
    + byte_array([ARG_BYTES.get(c, 0) for c in range(100, 234)]))

# Resource 58: sine table, 91 shorts, value i = round(16384 sin i degrees).
put(58, 9, short_array([round(16384 * math.sin(math.radians(i))) for i in range(91)], 1))


# ---------------------------------------------------------------------------------------------
# Sprites

# Resource 102: the eight UI sprites, loaded by loader step 7 into uiSprites[0..7].
UI_SPRITES = [108, 109, 112, 113, 115, 116, 117, 118]
put(102, 9, short_array(UI_SPRITES, 1))

REFLEX_GRID = [(x, y) for y in (50, 112, 180) for x in (40, 97, 150)]
REFLEX_POINTS = [[(0, 0)], [(0, 0)], REFLEX_GRID, REFLEX_GRID]

# The document viewer's viewerSprite (mini-game type 8). Frames 0 and 1 are its picture at 0, 20
# (1 alone under a document); the others are drawn on it, in its inverse colour, and the pointer
# in the room pointer's (112), which shows on them all: 2 the list's scroll track, 6 the chosen
# tab's mark (tabs 49 x 9 at x 0, 49, 99, y 36), 7 the scroll thumb (at 159, 68..176), 10/12 a
# document's up/down arrows (11 x 8, where a press hits them), 11/13 the arrows pressed (over
# 10/12, or alone at 160, 55 and 160, 184 beside the list), 14 the pointer and 15 the pointer on
# a link (centred on its point), 16/22/36/29 the icons of list rows of kinds 21/22/23/24 (at 22,
# row + 8), 27/37/30 the picture of a document of kind 22/23/24 (centred on 88, 69 / 88, 69 /
# 88, 64). The code draws no other frame.
VIEWER_FRAMES = {0: (176, 160), 1: (176, 160), 2: (3, 149, 164, 29), 6: (49, 9), 7: (11, 6, 1, 0),
                 10: (11, 8), 11: (13, 10, -1, -1), 12: (11, 8), 13: (13, 10, -1, -1),
                 14: (5, 5, -2, -2), 15: (9, 9, -4, -4),
                 16: (7, 7, 0, -5), 22: (7, 3, 0, -3), 36: (5, 5, 1, -4), 29: (3, 7, 2, -5),
                 27: (48, 28, -24, -14), 37: (28, 28, -14, -14), 30: (48, 20, -24, -10)}
VIEWER_COLOURS = {k: colour(112) if k in (14, 15) else colour(155) ^ 0xFFFFFF for k in range(2, 38)}


def tile_puzzle_frames():
    """The tile puzzle's unlockSprite (mini-game type 3). Cells are 34 px, at 34 column and
    35 + 34 row, each a 4 px gutter at its top and left, then the inside. Frame 1 is the backdrop
    at 0, 0; the others are drawn on it, in its inverse colour: 0 the cursor (the cell's top
    gutter) and 2 the cell marked for a swap (its left gutter), at the cell's corner; 3 the goal
    and 4 the goal reached, under the board at the goal column's x, 174; 5..12 the start, above
    the start column at its x, 35, growing until the flow starts (12); 13 a blocked cell, on its
    red. The pieces are drawn at the middle of the inside (x + 19, y + 20), mirrored to turn them:
    18/31 the empty vertical/horizontal piece, a thin bar, 19..26/32..39 its fill steps, from the
    top/left, ending in a thick bar; 45 the empty bend (top and right; the code mirrors it into
    the other three), a square in its corner, 46..53 its fill steps from the top, 54..61 from the
    right, both ending in the thick bend's square. Animations 0, 1, 2 (a filled vertical,
    horizontal, bend) show the filled pieces; animation 3, at both cells of a swap, flashes the
    inside (14) and ends empty (15). The code draws no other frame."""
    frames = {0: (34, 4), 1: (176, 220), 2: (4, 34), 3: (31, 5, 4, 0), 4: (31, 10, 4, 0),
              13: (11, 11, 14, 14), 14: (30, 30, -15, -15), 15: (0, 0),
              18: (4, 30, -2, -15), 31: (30, 4, -15, -2), 45: (10, 10, 5, -15)}
    for k in range(1, 9):
        frames[4 + k] = (31 * k // 8, 6, 4, -8)
        frames[18 + k] = (12, 30 * k // 8, -6, -15)
        frames[31 + k] = (30 * k // 8, 12, -15, -6)
        if k <= 4:
            frames[45 + k] = (12, 21 * k // 4, -6, -15)
            frames[53 + k] = (21 * k // 4, 12, 15 - 21 * k // 4, -6)
        else:
            frames[45 + k] = (12 + 9 * (k - 4) // 4, 21, -6, -15)
            frames[53 + k] = (21, 12 + 9 * (k - 4) // 4, -6, 6 - (12 + 9 * (k - 4) // 4))
    return [frames.get(k, (0, 0)) for k in range(62)]


TILE_FRAMES = tile_puzzle_frames()
TILE_COLOURS = {k: colour(165) ^ 0xFFFFFF for k in range(len(TILE_FRAMES)) if k != 1}
SPRITES = {
    97: plain(97, (120, 60), 1),          # logo 1 (state 4, centred on 88, 110)
    99: plain(99, (120, 60), 1),          # logo 2
    100: plain(100, (56, 80), 4),         # loading screen character (iconSprites[2], object type 20)
    101: plain(101, (12, 10), 2),         # Extras badge (only when Extras is available)
    108: plain(108, (20, 12)),            # uiSprites[0]: soft-key icons (object type 17)
    109: plain(109, (12, 12)),            # uiSprites[1]: object type 16
    112: plain(112, (9, 9), centre=True),  # uiSprites[2]: pointer, corners, "more" prompt, wheel
    113: plain(113, (7, 7)),              # uiSprites[3]: markers, arrows, tabs, popup icons
    115: plain(115, (12, 12)),            # uiSprites[4]
    # uiSprites[5]: the loader's progress (object type 21 shows frame (done / all) x count)
    116: sprite([(12 * (k + 1), 8) for k in range(8)], colour(116)),
    117: plain(117, (12, 12)),            # uiSprites[6]: object type 25
    118: plain(118, (16, 16)),            # uiSprites[7]: cursor shapes
    114: plain(114, (24, 24)),            # verb wheel
    # mini-game loading screen: frame 0 the picture, centred on 88, 110; frames 1..10 the bar
    # drawn at 63, 85
    164: sprite([(80, 40, -40, -20)] + [(5 * k, 6) for k in range(1, 11)], colour(164)),
    # the tile puzzle's tileSprite (mini-game type 3; see tile_puzzle_frames)
    165: sprite(TILE_FRAMES, colour(165), colours=TILE_COLOURS,
                anims=[[26], [39], [53], [14, 15]] + [[k] for k in range(4, len(TILE_FRAMES))]),
    # the document viewer's viewerSprite (mini-game type 8; see VIEWER_FRAMES)
    155: sprite([VIEWER_FRAMES.get(k, (0, 0)) for k in range(38)], colour(155), colours=VIEWER_COLOURS),
    # the chain game's segmentSprite (type 1): animation 0 a segment (16 x 16 from its anchor),
    # animation 1 its pop, shrinking about its middle (frame 1 also marks a segment); palettes
    # 0-2 tell the three segment types apart (palette 0 is the sprite's own colour)
    162: sprite([(16, 16)] * 40 + [(12, 12, 2, 2), (8, 8, 4, 4), (4, 4, 6, 6)], colour(162),
                anims=[[0], [0, 40, 41, 42]] + [[k] for k in range(2, 40)],
                palettes=[colour(162) & 0xFFFFFF, 0x40C0FF, 0xFFE040]),
    # the chain game's launcher (barSprite, drawn over the next piece): a bar under it
    163: sprite([(16, 4, 0, 16)], colour(163)),
    119: plain(119, (28, 28)),            # statsScreenSprite: the stats screen draws frames 0 and 1
    122: plain(122, (12, 12)),            # wave and signal games
    # reflex games (types 4 and 5): frames 0/1 the backgrounds drawn at 0, 0; point lists 2
    # (where targets start) and 3 (the 3 x 3 targets, one per screen region of regionFlag)
    147: sprite([(176, 220), (176, 24)] + [(16, 16)] * 38, colour(147), points=REFLEX_POINTS),
    153: sprite([(176, 220), (176, 24)] + [(16, 16)] * 38, colour(153), points=REFLEX_POINTS),
    154: plain(154, (40, 40)),            # reflex game grid
    SPR_BACKDROP: plain(SPR_BACKDROP, (176, 160), 1),
    SPR_ACTOR: plain(SPR_ACTOR, (24, 48), 2),
    SPR_PORTRAIT: plain(SPR_PORTRAIT, (48, 60), 2),
}
for rid in (103, 104, 105, 106, 107, 110, 111):     # viewer images
    SPRITES[rid] = plain(rid, (64, 64), 2)
for rid in range(156, 162):                         # mini-game sprites (162, 163 above)
    SPRITES[rid] = plain(rid, (16, 16))
for rid, data in SPRITES.items():
    put(rid, 9 if rid < 166 else 17, data)

# ---------------------------------------------------------------------------------------------
# Sounds 59..96 (bar 8, prepared by loader step 8): the same one-note MIDI file each.
for rid in range(59, 97):
    put(rid, 8, midi(48 + rid % 24))


# ---------------------------------------------------------------------------------------------
# Output: every bar file, then info.bar. Ids the code never reads point at one empty entry.

def write():
    ids = max(RES) + 1
    empty_id = ids
    RES[empty_id] = (9, s32(0))
    bars = {b: [] for b in range(BARS)}
    where = {}
    for rid in sorted(RES):
        bar, data = RES[rid]
        where[rid] = (bar, len(bars[bar]))
        bars[bar].append(data)
    for b in range(BARS):
        with open(os.path.join(HERE, 'data%03d.bar' % b), 'wb') as f:
            f.write(container(bars[b]))
    index = u8(BARS) + s32(ids)
    for rid in range(ids):
        bar, entry = where.get(rid, where[empty_id])
        index += s32(bar << 24 | entry)
    with open(os.path.join(HERE, 'info.bar'), 'wb') as f:
        f.write(index)


if __name__ == '__main__':
    write()
