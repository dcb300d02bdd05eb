#!/bin/bash
# Unzips the AARs, puts their classes into target/classes, and makes the R classes and the
# resource apk with Debian's aapt (v1) against the API-29 framework-res.
set -euo pipefail
BASE=$1; OUT=$2
AAR=$OUT/aar
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$OUT/generated-sources/r
mkdir -p "$GEN" "$OUT/classes"
for f in "$OUT"/aar-files/*.aar; do
  d=$AAR/$(basename "$f" .aar); rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" classes.jar 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || true
  [[ "$(basename "$d")" != monitor && -f "$d/classes.jar" ]] && unzip -qo "$d/classes.jar" -x META-INF/MANIFEST.MF -d "$OUT/classes" 2>/dev/null
done
# aapt v1 reads no <id name="x"/> and no format= on re-declared android: attrs
find "$AAR"/*/res -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
# Library resource dirs in priority order (first wins): dependents before dependencies.
ORDER=(material camera-view camera-video camera-lifecycle camera-camera2 camera-core featurecombinationquery
       appcompat appcompat-resources constraintlayout coordinatorlayout viewpager2 recyclerview transition
       fragment activity cardview core lifecycle-runtime lifecycle-viewmodel savedstate exifinterface
       tracing-ktx tracing annotation-experimental)
declare -A seen
RES_ARGS=(-S "$BASE/src/main/res")
add() { local d=$1; [[ -n "${seen[$d]:-}" ]] && return; seen[$d]=1; [[ -d "$AAR/$d/res" ]] && RES_ARGS+=(-S "$AAR/$d/res"); return 0; }
for d in "${ORDER[@]}"; do add "$d"; done
seen[monitor]=1   # androidx.test:monitor is test-only
for p in "$AAR"/*/; do add "$(basename "$p")"; done
# aapt v1 rejects @id/x used before its @+id/x: every @+id name is declared up front.
IDS=$OUT/aapt-ids/values
mkdir -p "$IDS"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$BASE/src/main/res" "$AAR"/*/res 2>/dev/null | sed 's#@+id/##' | sort -u |
    sed 's#.*#    <item type="id" name="&"/>#' || true
  echo '</resources>'; } > "$IDS/aapt_ids.xml"
RES_ARGS+=(-S "$OUT/aapt-ids")
# An R class for every library with resources, but androidx.cardview, whose R is in src/main/java.
PKGS=()
for p in "$AAR"/*/; do
  [[ -s "$p/R.txt" ]] || continue
  [[ "$(basename "$p")" == monitor ]] && continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$p/AndroidManifest.xml" | head -1)
  [[ "$pkg" == "androidx.cardview" ]] && continue
  PKGS+=("$pkg")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" \
  -J "$GEN" \
  --extra-packages "$EXTRA" \
  -F "$OUT/resources.ap_"
