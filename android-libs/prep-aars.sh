#!/bin/bash
# Unpacks the AARs: classes into this module's classes dir, res (made aapt-v1 friendly) into aar-res.
set -euo pipefail; AARS=$1; CLASSES=$2; OUT=$3
unz() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }
rm -rf "$OUT"; mkdir -p "$OUT/x" "$OUT/res" "$CLASSES"; : > "$OUT/resdirs.txt"; : > "$OUT/packages.txt"
for aar in "$AARS"/*.aar; do
  n=$(basename "$aar" .aar); x="$OUT/x/$n"; mkdir -p "$x"; unz "$aar" "$x"
  if [ -f "$x/classes.jar" ]; then unz "$x/classes.jar" "$CLASSES"; fi
  for j in "$x"/libs/*.jar; do if [ -f "$j" ]; then unz "$j" "$CLASSES"; fi; done
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    r="$OUT/res/$n"; cp -r "$x/res" "$r"
    find "$r" -path '*/values*' -name '*.xml' -exec sed -E -i \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    ids=$(grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$r" | sed 's#@+id/##' | sort -u || true)
    if [ -n "$ids" ]; then mkdir -p "$r/values"
      { echo '<resources>'; for i in $ids; do echo "<item type=\"id\" name=\"$i\"/>"; done; echo '</resources>'; } > "$r/values/zz_declared_ids.xml"; fi
    echo "$r" >> "$OUT/resdirs.txt"
    sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q}' "$x/AndroidManifest.xml" >> "$OUT/packages.txt"
  fi
done
rm -f "$CLASSES/META-INF/MANIFEST.MF"
