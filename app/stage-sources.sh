#!/usr/bin/env bash
# stage-sources.sh SRC DEST [LEFT_OUT...]
# Copies the app's sources (SRC, i.e. src/main/java) to DEST, which the Kotlin and Java compilers read,
# leaving out the files listed in app/pom.xml (vending.leftOut) whose gaps are not filled yet.
set -euo pipefail
SRC="$1"; DEST="$2"; shift 2
rm -rf "$DEST"; mkdir -p "$DEST"; cp -r "$SRC"/. "$DEST"/
for f in "$@"; do
  [ -z "$f" ] && continue
  [ -e "$DEST/$f" ] || { echo "stage-sources: no such file to leave out: $f" >&2; exit 1; }
  rm -f "$DEST/$f"
done
echo "stage-sources: $(find "$DEST" -name '*.kt' -o -name '*.java' | wc -l) source files staged, $# left out"
