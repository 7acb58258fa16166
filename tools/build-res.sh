#!/bin/bash
# Compile app + library resources with aapt v1 into target/res/resources.ap_, generate library R.java,
# and write com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
BASE=$1; OUT=$2            # ${project.basedir} ${project.build.directory}
AAR=$OUT/aar; LIBRES=$OUT/aar-res; GEN=$OUT/generated-sources/aapt; RES=$OUT/res
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$LIBRES" "$GEN" "$RES"; mkdir -p "$LIBRES" "$GEN" "$RES"
SARGS=(); PKGS=()
for lib in "$AAR"/main/* "$AAR"/test/*; do
  n=$(basename "$(dirname "$lib")")-$(basename "$lib")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)
  if [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ]; then
    cp -r "$lib/res" "$LIBRES/$n"
    # aapt v1 fixes: <id name=x/> is aapt2-only; android:lStar (API 31) is absent from framework-res 29
    find "$LIBRES/$n" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    SARGS+=(-S "$LIBRES/$n")
    [ -n "$pkg" ] && PKGS+=("$pkg")
  fi
done
# merged manifest for Robolectric and aapt: aapt v1 (framework-res 29) rejects dataExtractionRules (API 31)
sed -E 's# android:dataExtractionRules="[^"]*"##' "$BASE/src/main/AndroidManifest.xml" > "$RES/AndroidManifest.xml"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx 'com.example.sadraseirco' | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$RES/AndroidManifest.xml" -I "$FW" \
  -S "$BASE/src/main/res" "${SARGS[@]}" \
  --extra-packages "$EXTRA" -J "$GEN" -F "$RES/resources.ap_"
# the app's own R is hand-written: keep aapt's copy aside for comparison
mkdir -p "$RES/app-R"; mv "$GEN/com/example/sadraseirco/R.java" "$RES/app-R/R.java"
rmdir -p "$GEN/com/example/sadraseirco" 2>/dev/null || true
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$RES/AndroidManifest.xml
android_resource_apk=$RES/resources.ap_
android_custom_package=com.example.sadraseirco
P
echo "aapt: ${#PKGS[@]} library res dirs, R for: $EXTRA" | cut -c1-300
# guard: every id in the hand-written R.java must equal aapt's id for that resource
HAND="$BASE/src/main/java/com/example/sadraseirco/R.java"; bad=0
cls=""
while IFS= read -r line; do
  if [[ $line =~ class\ ([a-z]+) ]]; then cls=${BASH_REMATCH[1]}; fi
  if [[ $line =~ int\ ([A-Za-z0-9_]+)\ *=\ *(0x[0-9a-fA-F]+) ]]; then
    name=${BASH_REMATCH[1]}; want=${BASH_REMATCH[2],,}
    got=$(awk -v c="$cls" -v n="$name" '$0 ~ "class "c" " {f=1} f && $0 ~ "int "n"=" {sub(/.*=/,""); sub(/;.*/,""); print tolower($0); exit}' "$RES/app-R/R.java")
    if [ "$got" != "$want" ]; then echo "R.java mismatch: $cls.$name hand=$want aapt=${got:-missing}"; bad=1; fi
  fi
done < "$HAND"
[ $bad = 0 ] || { echo "hand-written R.java does not match resources (pin ids in res/values/public.xml)"; exit 1; }
