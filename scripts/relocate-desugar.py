#!/usr/bin/env python3
"""Copies classes of desugar_jdk_libs into a class folder under the j$ prefix that Android's D8 gives them.

The code names j$.util.Objects and j$.util.DesugarTimeZone, which only exist once D8 has rewritten the
desugared library; on the JVM the jar's java/util classes are relocated here instead, by renaming their
entries in the class files' constant pools.
Usage: relocate-desugar.py <desugar_jdk_libs.jar> <classes-dir> <class as a/b/C>...
"""
import os, struct, sys, zipfile

jar, out, names = sys.argv[1], sys.argv[2], sys.argv[3:]
renames = {n: "j$/" + n.split("/", 1)[1] for n in names}


def rename(text):
    for old, new in renames.items():
        text = text.replace(old, new)
    return text


def relocate(data):
    count = struct.unpack_from(">H", data, 8)[0]
    pos, parts, i = 10, [data[:10]], 1
    sizes = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}
    while i < count:
        tag = data[pos]
        if tag == 1:
            length = struct.unpack_from(">H", data, pos + 1)[0]
            text = rename(data[pos + 3:pos + 3 + length].decode("utf-8", "surrogatepass")).encode("utf-8", "surrogatepass")
            parts.append(bytes([1]) + struct.pack(">H", len(text)) + text)
            pos += 3 + length
        else:
            parts.append(data[pos:pos + 1 + sizes[tag]])
            pos += 1 + sizes[tag]
        i += 2 if tag in (5, 6) else 1
    parts.append(data[pos:])
    return b"".join(parts)


with zipfile.ZipFile(jar) as z:
    for name in names:
        target = os.path.join(out, renames[name] + ".class")
        os.makedirs(os.path.dirname(target), exist_ok=True)
        with open(target, "wb") as f:
            f.write(relocate(z.read(name + ".class")))
