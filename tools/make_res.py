#!/usr/bin/env python3
"""Writes the game's resource file R6/res/r.bin and the mission files R6/res/1, 2 and 3.

Every picture, sprite frame and tile is a blank placeholder box of its size. Texts are written
in the game's glyph codes. Run from the repository root: python3 tools/make_res.py
"""
import os
import struct

OUT = os.path.join('src', 'main', 'resources', 'R6', 'res')

# Glyph codes: digit d is d + 4, 50 is blank; letters and marks take the other codes.
MARKS = '.:/-'
LETTERS = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ'
CODES = {' ': 50}
CODES.update({c: i for i, c in enumerate(MARKS)})
CODES.update({str(d): d + 4 for d in range(10)})
CODES.update({c: 14 + i for i, c in enumerate(LETTERS)})
CODES.update({'!': 40, '?': 41, ',': 42, '%': 43, '(': 44, ')': 45, '*': 46, '#': 4})

# 3x5 font, one string of rows per glyph ('#' a stroke).
FONT = {
    '.': '... ... ... ... .#.', ':': '... .#. ... .#. ...', '/': '..# ..# .#. #.. #..',
    '-': '... ... ### ... ...', '0': '### #.# #.# #.# ###', '1': '.#. ##. .#. .#. ###',
    '2': '##. ..# .#. #.. ###', '3': '##. ..# .#. ..# ##.', '4': '#.# #.# ### ..# ..#',
    '5': '### #.. ##. ..# ##.', '6': '.## #.. ### #.# ###', '7': '### ..# .#. .#. .#.',
    '8': '### #.# ### #.# ###', '9': '### #.# ### ..# ##.', 'A': '.#. #.# ### #.# #.#',
    'B': '##. #.# ##. #.# ##.', 'C': '.## #.. #.. #.. .##', 'D': '##. #.# #.# #.# ##.',
    'E': '### #.. ##. #.. ###', 'F': '### #.. ##. #.. #..', 'G': '.## #.. #.# #.# .##',
    'H': '#.# #.# ### #.# #.#', 'I': '### .#. .#. .#. ###', 'J': '..# ..# ..# #.# .#.',
    'K': '#.# #.# ##. #.# #.#', 'L': '#.. #.. #.. #.. ###', 'M': '#.# ### ### #.# #.#',
    'N': '##. #.# #.# #.# #.#', 'O': '.#. #.# #.# #.# .#.', 'P': '##. #.# ##. #.. #..',
    'Q': '.#. #.# #.# ##. .##', 'R': '##. #.# ##. #.# #.#', 'S': '.## #.. .#. ..# ##.',
    'T': '### .#. .#. .#. .#.', 'U': '#.# #.# #.# #.# ###', 'V': '#.# #.# #.# #.# .#.',
    'W': '#.# #.# ### ### #.#', 'X': '#.# #.# .#. #.# #.#', 'Y': '#.# #.# .#. .#. .#.',
    'Z': '### ..# .#. #.. ###', '!': '.#. .#. .#. ... .#.', '?': '##. ..# .#. ... .#.',
    ',': '... ... ... .#. #..', '%': '#.# ..# .#. #.. #.#', '(': '..# .#. .#. .#. ..#',
    ')': '#.. .#. .#. .#. #..', '*': '... #.# .#. #.# ...',
}


def glyphs(text):
    return bytes(CODES[c] for c in text)


def font():
    data = bytearray()
    for code in range(53):
        rows = ['...'] * 5
        for char, pattern in FONT.items():
            if CODES[char] == code:
                rows = pattern.split()
        for row in rows:
            # A stroke is a clear bit, the background a set bit, in the high nibble.
            bits = 0xF0
            for col, dot in enumerate(row):
                if dot == '#':
                    bits &= ~(0x80 >> col)
            data.append(bits & 0xFF)
    return bytes(data)


def text(*lines):
    """Byte 0 the line count, then per line its length and glyph codes."""
    data = bytearray([len(lines)])
    for line in lines:
        data.append(len(line))
        data += glyphs(line)
    return bytes(data)


def filled_text(lines, fields):
    """A text whose digit places, marked '#', must stand at the given byte indexes."""
    data = text(*lines)
    assert ''.join(lines).count('#') == len(fields) and all(data[i] == CODES['#'] for i in fields)
    return data


def box(width, height, style, frames=1, columns=True):
    """A w x (h * frames) 1-bit placeholder: 'dark' a white outline on black, 'outline' a black
    outline, 'cross' a black outline with its diagonals, 'fill' all black, 'mask' all set; a
    list gives each frame its style. columns packs 8 rows a byte (format -1), frames stacking
    downward, otherwise rows 8 pixels a byte (format 1)."""
    styles = style if isinstance(style, list) else [style] * frames
    total = height * len(styles)
    if columns:
        data = bytearray(width * ((total + 7) // 8))
    else:
        data = bytearray((width * total + 7) // 8)
    for y in range(total):
        fy = y % height
        for x in range(width):
            edge = x in (0, width - 1) or fy in (0, height - 1)
            diagonal = x * (height - 1) // max(width - 1, 1) in (fy, height - 1 - fy)
            on = {'dark': not edge, 'outline': edge, 'cross': edge or diagonal,
                  'fill': True, 'mask': True}[styles[y // height]]
            if on and columns:
                data[(y // 8) * width + x] |= 1 << (y % 8)
            elif on:
                i = y * width + x
                data[i // 8] |= 0x80 >> (i % 8)
    return bytes(data)


def sheet(data, width, height, mask=None):
    """A sheet record: flag (bit 7: a mask of the same length follows), two skipped words, the
    length (little-endian), the data."""
    record = struct.pack('<BHHH', 0x80 if mask else 0, width, height, len(data)) + data
    return record + (mask or b'')


TEXTS = [
    text('CARGANDO'),
    text('ZONA 1 DE 2'),
    text('MISION FALLIDA'),
    text('LA BOMBA ESTALLO'),
    text('REHEN MUERTO'),
    text('HAS MUERTO'),
    filled_text(['DESACTIVANDO', 'RESTAN: ##'], [23, 24]),
    filled_text(['BOMBA DESACTIVADA', '##/##'], [20, 21, 23, 24]),
    text('UN TERRORISTA', 'ACTIVO LA BOMBA'),
    text('ATENCION'),
    text('UN TERRORISTA', 'AMENAZA AL REHEN'),
    filled_text(['REHEN LIBERADO', '##/##'], [17, 18, 20, 21]),
    filled_text(['ENEMIGOS: ##'], [12, 13]),
    text('ZONA LIMPIA', 'VE A LA SALIDA'),
    text('MISIONES'),
    filled_text(['TIEMPO          ####'], [18, 19, 20, 21]),
    filled_text(['PUNTERIA        ###'], [18, 19, 20]),
    filled_text(['ENEMIGOS       ##/##'], [17, 18, 20, 21]),
    filled_text(['REHENES        ##/##'], [17, 18, 20, 21]),
    filled_text(['BOMBAS         ##/##'], [17, 18, 20, 21]),
    text('BLOQUEADA'),
    text('NUEVA ARMA', 'DISPONIBLE'),
    text('SALUD 125'),
    text('NIVEL ELITE', 'DISPONIBLE'),
    text('MISION CUMPLIDA'),
    text('SIN CAMBIOS'),
    text('TODAS CUMPLIDAS'),
    text('ERROR DE MEMORIA'),
]
assert TEXTS[1][7] == 5 and TEXTS[1][12] == 6

# Muzzle x and y offsets from a 16-pixel sprite's top-left, by direction 0-7.
MUZZLE_X = bytes([8, 14, 15, 14, 8, 1, 0, 1])
MUZZLE_Y = bytes([0, 2, 8, 14, 16, 14, 8, 2])
# Per difficulty: damage (enemy kinds 1-3, player weapons 0-2), delay in ticks (player weapons
# 0-2, enemy kinds 1-3), squared sight ranges, then the squared shot ranges.
DAMAGE = [[8, 10, 12, 50, 34, 100], [12, 15, 18, 50, 34, 100], [16, 20, 25, 50, 34, 100]]
DELAY = [[4, 2, 8, 14, 12, 16], [4, 2, 8, 11, 9, 13], [4, 2, 8, 8, 7, 10]]
SIGHT = [[2500, 2025, 3600, 1225, 900, 900, 2500, 2500, 2500],
         [2500, 2025, 3600, 1444, 1089, 1089, 2916, 2916, 2916],
         [2500, 2025, 3600, 1764, 1296, 1296, 3364, 3364, 3364]]
SHOT_RANGE = [4900, 3600, 6400, 2500, 2500, 2500, 4225, 4225, 4225]

MISSIONS = ['EMBAJADA', 'AEROPUERTO', 'BANCO']


def page(*lines):
    """A page: line count, then per line a length byte (bit 7 centres it) and glyph codes."""
    data = bytearray([len(lines)])
    for line in lines:
        centred = line.startswith('^')
        line = line.lstrip('^')
        data.append(len(line) | (0x80 if centred else 0))
        data += glyphs(line)
    return bytes(data)


def script():
    help_pages = [page('^AYUDA', '2 4 6 8: MOVER', '1 3 7 9: DIAGONAL', '5: DISPARAR'),
                  page('0: DESACTIVAR BOMBA', '5 JUNTO A UN', 'INTERRUPTOR: ABRIR', '*: CAMBIAR ARMA'),
                  page('TECLA DERECHA: MENU', 'RESCATA REHENES', 'TOCANDOLOS')]
    about = [page('^R6', '^JUEGO DE ACCION', '^VERSION 1.0')]
    groups = [help_pages, about, [], []]
    for number, name in enumerate(MISSIONS, 1):
        groups.append([page('^MISION %d' % number, '^' + name, 'HAY TERRORISTAS', 'EN EL EDIFICIO.'),
                       page('UN REHEN Y UNA', 'BOMBA TE ESPERAN.', 'ABRE LA PUERTA CON', 'EL INTERRUPTOR.'),
                       page('RESCATA AL REHEN', 'DESACTIVA LA BOMBA', 'ABATE A TODOS', 'Y SAL DEL EDIFICIO')])
        groups.append([page('^' + name, '^MISION CUMPLIDA', 'BUEN TRABAJO.')])
    head = 1 + sum(1 + 2 * len(g) for g in groups)
    offsets, body = bytearray([len(groups)]), bytearray()
    for group in groups:
        offsets.append(len(group))
        for p in group:
            offsets += struct.pack('>H', head + len(body))
            body += p
    data = bytes(offsets + body)
    return struct.pack('>H', len(data)) + data


def resource_file():
    out = bytearray()
    for t in TEXTS:                                     # state 100
        out += bytes([len(t)]) + t + b'\0'
    for kind in range(4):
        out += MUZZLE_X + MUZZLE_Y
    for d in range(3):
        out += bytes(DAMAGE[d]) + bytes(DELAY[d])
    for d in range(3):
        out += struct.pack('>9h', *SIGHT[d])
    out += struct.pack('>9h', *SHOT_RANGE)
    out += bytes(7) + box(96, 31, 'dark') + bytes(7) + font()
    out += bytes(7) + box(96, 65, 'dark')               # state 101
    sprites = [(16, 19, 32, 'outline'), (16, 16, 8, 'cross'), (16, 17, 40, 'cross'),
               (16, 17, 8, 'cross'), (8, 9, 1, 'fill'), (16, 13, 3, 'outline'), (16, 12, 2, 'fill')]
    for w, h, frames, style in sprites:                 # state 102: sheets 0-13, with masks
        out += sheet(box(w, h, style, frames), w, h, box(w, h, 'mask', frames))
    for w, h in [(8, 28), (8, 28), (8, 28), (8, 65), (24, 8)]:
        out += sheet(box(w, h, 'dark'), w, h)            # sheets 14-18
    for w, h in [(24, 24), (16, 24), (24, 32), (16, 24), (24, 32), (16, 24)]:
        out += sheet(box(w, h, ['fill', 'cross', 'outline']), w, h)  # closed, opening, open
    for w, h in [(40, 11), (40, 40), (88, 32), (40, 40), (72, 7), (72, 7), (80, 7)]:
        out += sheet(box(w, h, 'dark'), w, h)            # sheets 25-31: resources 34-40
    for w, h in [(96, 65)] * 4 + [(96, 63), (96, 28)]:
        out += sheet(box(w, h, 'dark'), w, h)            # state 103: resources 28-33
    out += script()                                     # state 104
    for clip in range(12):                              # state 105
        out += struct.pack('<H', 2) + bytes([clip, 0])
    for name in ['R6'] + MISSIONS:
        out += bytes([len(name)]) + glyphs(name)
    return bytes(out)


# Mission files. Tiles: walls, then the doors' 6 closed and 6 open tiles.
WALL_H, WALL_V, WALL_S = 0, 1, 2
TILES = [(32, 8, 1), (8, 32, 1), (8, 8, 1)]
DOOR_SIZES = [(24, 24), (16, 24), (24, 32), (16, 24), (24, 32), (16, 24)]
TILES += [(w, h, 9) for w, h in DOOR_SIZES] + [(w, h, 8) for w, h in DOOR_SIZES]


def walls(ox):
    placed = []
    for i in range(4):
        placed += [(WALL_H, ox + 32 * i, 0), (WALL_H, ox + 32 * i, 120)]
        placed += [(WALL_V, ox, 32 * i), (WALL_V, ox + 120, 32 * i)]
    return placed


def mission():
    placed = walls(0) + walls(192)
    # Region 0 is split by a wall at x 64 with a passage at y 48-63 that the door closes; the
    # east side is split again at y 64, with a gap at x 104-119.
    placed += [(WALL_V, 64, 8), (WALL_S, 64, 40), (WALL_V, 64, 64), (WALL_V, 64, 96),
               (WALL_H, 72, 64)]
    # Areas (world pixels): x, y, w, h, flag (1 leads on, 2 closed to enemies).
    areas = [(8, 8, 36, 40, 0), (56, 44, 20, 24, 2),
             (104, 8, 12, 12, 1),                       # region 0 -> region 1
             (200, 8, 96, 80, 0),
             (200, 96, 12, 12, 1),                      # region 1 -> region 0
             (292, 96, 12, 12, 1)]                      # the exit
    # Units: name, x, y, links, message, wait, code, heading.
    units = [
        ('start', 12, 96, [], -1, 0, 5, 2),
        ('terrorist', 16, 16, ['w1', 'w3'], -1, 16, 1, 2),
        ('w1', 40, 16, ['terrorist', 'w2'], -1, 16, 0, 0),
        ('w2', 40, 40, ['w1', 'w3'], -1, 16, 0, 0),
        ('w3', 16, 40, ['w2', 'terrorist'], -1, 16, 0, 0),
        ('switch', 36, 100, ['door'], -1, 0, 7, 0),
        ('door', 60, 48, ['switch'], -1, 0, 11, 0),
        ('bomb guard', 96, 12, ['bomb'], -1, 0, 2, 4),
        ('bomb', 96, 40, ['bomb guard'], -1, 0, 9, 0),
        ('hostage guard', 76, 96, ['hostage'], -1, 0, 3, 2),
        ('hostage', 104, 100, ['hostage guard'], -1, 0, 4, 0),
        ('to region 1', 104, 8, ['region 1 arrival'], 1, 0, 8, 0),
        ('region 0 arrival', 80, 44, [], -1, 0, 0, 0),
        ('region 1 arrival', 216, 40, [], -1, 0, 0, 0),
        ('to region 0', 200, 96, ['region 0 arrival'], -1, 0, 8, 0),
        ('terrorist 2', 280, 16, [], -1, 0, 3, 4),
        ('exit', 292, 96, [], -1, 0, 6, 0),
    ]
    index = {u[0]: i for i, u in enumerate(units)}
    messages = [(4, ['RESCATA AL REHEN', 'Y LA BOMBA']), (0, ['ZONA SIGUIENTE']),
                (3, ['TERRORISTAS', 'ABATIDOS'])]

    out = bytearray(struct.pack('>bBh', 2, 15, len(TILES)))
    for w, h, flag in TILES:
        out += bytes([(w // 4) << 4 | h // 4, flag])
    out.append(len(areas))
    for x, y, w, h, flag in areas:
        out += bytes([x // 4, y // 4, w // 4, h // 4, flag])
    out.append(len(units))
    for name, x, y, links, message, wait, code, heading in units:
        links = [index[n] for n in links] + [255] * (4 - len(links))
        out += bytes([x // 4, y // 4] + links + [(message + 1) << 4 | wait // 8, code, heading])
    out += struct.pack('>h', len(placed))
    for tile, x, y in placed:
        out += bytes([tile, x // 4, y // 4])
    visible = [t for t in TILES if not t[2] & 8]
    pixels = bytearray(2 * len(visible))
    for i, (w, h, flag) in enumerate(visible):
        pixels[2 * i:2 * i + 2] = struct.pack('>h', len(pixels) - 1)
        pixels += box(w, h, 'outline', columns=False)
    out += struct.pack('>h', len(pixels) + 2) + pixels
    out.append(len(messages))
    for tag, lines in messages:
        body = text(*lines)
        body = body[:1] + bytes([tag]) + body[1:]
        out += bytes([len(body)]) + body
    return bytes(out)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, 'r.bin'), 'wb') as f:
        f.write(resource_file())
    for number in (1, 2, 3):
        with open(os.path.join(OUT, str(number)), 'wb') as f:
            f.write(mission())
