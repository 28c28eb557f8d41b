#!/usr/bin/env bash
# android-prep.sh TARGET FRAMEWORK_RES EXPLODED_DIR...
# Compiles app res + every exploded AAR's res with Debian's aapt into TARGET/resources.ap_, generates R.java
# for the library packages (the app keeps its own R.java) and (--extra-packages) for every library package that has an R.txt, patches R (fix-r.py),
# and writes com/android/tools/test_config.properties (read by Robolectric's DefaultManifestFactory).
set -euo pipefail
TARGET="$1"; FRAMEWORK_RES="$2"; shift 2; BASEDIR="$(cd "$(dirname "$0")/.." && pwd)"
RES_ARGS=(); PKGS=(); EXPLODED=()
for X in "$@"; do
  for d in "$X"/*/; do
    d="${d%/}"; EXPLODED+=("$d")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then
      pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
      [ -n "$pkg" ] && PKGS+=("$pkg")
    fi
  done
done
EXTRA="$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)"
echo "android-prep: $(( ${#RES_ARGS[@]} / 2 )) library res dirs; R for: $EXTRA"
rm -rf "$TARGET/generated-sources/r"; mkdir -p "$TARGET/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" -S "$BASEDIR/src/main/res" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK_RES" -J "$TARGET/generated-sources/r" --extra-packages "$EXTRA" \
  -F "$TARGET/resources.ap_"
python3 "$BASEDIR/app/fix-r.py" "$TARGET/generated-sources/r" "${EXPLODED[@]}"
# the first commit's src/main/java/com/ixvivo/R.java is the source of truth (res/values/public.xml pins its ids)
rm -f "$TARGET/generated-sources/r/com/ixvivo/R.java"
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_custom_package=com.ixvivo
PROPS
echo "android-prep: done ($TARGET/resources.ap_)"
