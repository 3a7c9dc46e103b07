#!/usr/bin/env python3
"""Writes a plain placeholder PNG: one solid shape (circle or square) in one colour.
Usage: placeholder-png.py OUT.png SIZE RRGGBB circle|square"""
import struct, sys, zlib

out, size, rgb, shape = sys.argv[1], int(sys.argv[2]), sys.argv[3], sys.argv[4]
r, g, b = (int(rgb[i:i + 2], 16) for i in (0, 2, 4))
rows = []
for y in range(size):
    row = bytearray([0])
    for x in range(size):
        d = ((x - size / 2 + .5) ** 2 + (y - size / 2 + .5) ** 2) ** .5
        inside = shape == 'square' or d <= size / 2 - .5
        row += bytes([r, g, b, 255 if inside else 0])
    rows.append(bytes(row))
def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
png = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 6, 0, 0, 0))
png += chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) + chunk(b'IEND', b'')
open(out, 'wb').write(png)
