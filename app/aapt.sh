#!/bin/bash
# aapt v1: app res (first -S wins) + library res -> R.java for com.lmwd.nt and each library package, and resources.ap_.
# androidx.coordinatorlayout is left out: its R$styleable is the app's own source (src/main/java).
set -euo pipefail; LIB=$1; SRC=$2; GEN=$3; APK=$4
rm -rf "$GEN"; mkdir -p "$GEN" "$(dirname "$APK")"
S=(); while read -r d; do S+=(-S "$d"); done < "$LIB/resdirs.txt"
# aapt's API-29 framework has no foregroundServiceType "specialUse" (API 34): link a copy without it.
M="$(dirname "$APK")/AndroidManifest.xml"; sed 's/ android:foregroundServiceType="specialUse"//' "$SRC/AndroidManifest.xml" > "$M"
A=(); if [ -d "$SRC/assets" ]; then A=(-A "$SRC/assets"); fi
aapt package -f -m --auto-add-overlay -M "$M" -S "$SRC/res" "${S[@]}" "${A[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(grep -vx androidx.coordinatorlayout "$LIB/packages.txt" | paste -sd:)" -J "$GEN" -F "$APK"
python3 "$(dirname "$0")/attr-type.py" "$APK" "$GEN"
