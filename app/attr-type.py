#!/usr/bin/env python3
"""aapt v1 always gives attrs type id 0x01; the compiled-in androidx/coordinatorlayout/R$styleable.java names
attrs as 0x7f04xxxx (type 0x04, as aapt2 numbers them). This swaps resource type ids 0x01 and 0x04 of package
0x7f everywhere: resources.arsc and every compiled XML in the .ap_, and the generated R.java files.
Usage: attr-type.py RESOURCES_AP_ GEN_DIR"""
import os, re, struct, sys, zipfile

A, B = 0x01, 0x04
REF_TYPES = {0x01, 0x02, 0x07, 0x08}  # reference, attribute, dynamic reference, dynamic attribute


def swap(rid):
    if rid >> 24 == 0x7f and (rid >> 16) & 0xff in (A, B):
        return (rid & 0xff00ffff) | ((B if (rid >> 16) & 0xff == A else A) << 16)
    return rid


def fix_value(buf, off):  # Res_value: size u16, res0 u8, dataType u8, data u32
    if buf[off + 3] in REF_TYPES:
        struct.pack_into('<I', buf, off + 4, swap(struct.unpack_from('<I', buf, off + 4)[0]))


def fix_u32(buf, off):
    struct.pack_into('<I', buf, off, swap(struct.unpack_from('<I', buf, off)[0]))


def fix_xml(buf):
    pos = struct.unpack_from('<H', buf, 2)[0]
    while pos < len(buf):
        ctype, hsize, size = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0180:  # resource map
            for o in range(pos + hsize, pos + size, 4):
                fix_u32(buf, o)
        elif ctype == 0x0102:  # start element: attrExt after the node header
            ext = pos + hsize
            start, asize, count = struct.unpack_from('<HHH', buf, ext + 8)
            for i in range(count):
                fix_value(buf, ext + start + i * asize + 12)
        pos += size


def fix_arsc(buf):
    pos = struct.unpack_from('<H', buf, 2)[0]
    while pos < len(buf):
        ctype, hsize, size = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0200 and struct.unpack_from('<I', buf, pos + 8)[0] == 0x7f:
            fix_package(buf, pos, hsize, size)
        pos += size


def fix_package(buf, pkg, hsize, size):
    type_strings = pkg + struct.unpack_from('<I', buf, pkg + 268)[0]
    offsets = type_strings + struct.unpack_from('<H', buf, type_strings + 2)[0]
    a, b = offsets + (A - 1) * 4, offsets + (B - 1) * 4  # type id N is type string N-1
    va, vb = struct.unpack_from('<I', buf, a)[0], struct.unpack_from('<I', buf, b)[0]
    struct.pack_into('<I', buf, a, vb)
    struct.pack_into('<I', buf, b, va)
    pos = pkg + hsize
    while pos < pkg + size:
        ctype, chsize, csize = struct.unpack_from('<HHI', buf, pos)
        if ctype in (0x0201, 0x0202) and buf[pos + 8] in (A, B):
            buf[pos + 8] = B if buf[pos + 8] == A else A
        if ctype == 0x0201:
            fix_type(buf, pos, chsize)
        pos += csize


def fix_type(buf, pos, hsize):
    count, entries = struct.unpack_from('<II', buf, pos + 12)
    for i in range(count):
        off = struct.unpack_from('<I', buf, pos + hsize + i * 4)[0]
        if off == 0xffffffff:
            continue
        e = pos + entries + off
        esize, flags = struct.unpack_from('<HH', buf, e)
        if flags & 0x0001:  # map entry: parent, count, then (name, Res_value) pairs
            fix_u32(buf, e + 8)
            n = struct.unpack_from('<I', buf, e + 12)[0]
            for j in range(n):
                m = e + esize + j * 12
                fix_u32(buf, m)
                fix_value(buf, m + 4)
        else:
            fix_value(buf, e + esize)


def main(apk, gen):
    tmp = apk + '.tmp'
    with zipfile.ZipFile(apk) as zin, zipfile.ZipFile(tmp, 'w') as zout:
        for info in zin.infolist():
            data = bytearray(zin.read(info))
            if info.filename == 'resources.arsc':
                fix_arsc(data)
            elif info.filename.endswith('.xml') and data[:4] == b'\x03\x00\x08\x00':
                fix_xml(data)
            zout.writestr(info, bytes(data), compress_type=info.compress_type)
    os.replace(tmp, apk)
    pat = re.compile(r'0x7f0([14])([0-9a-f]{4})')
    for root, _, files in os.walk(gen):
        for f in files:
            if f == 'R.java':
                p = os.path.join(root, f)
                src = open(p).read()
                open(p, 'w').write(pat.sub(lambda m: '0x7f0' + ('4' if m[1] == '1' else '1') + m[2], src))


main(*sys.argv[1:])
