#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources). Collects the Kotlin sources not named in
# build/left-out.txt, unzips the AARs onto the class paths, and has Debian's aapt make R
# and the resource apk that Robolectric reads.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. Sources: every file under src/main/java except the left-out ones.
rm -rf "$T/kotlin-src"; mkdir -p "$T/kotlin-src"
grep -v '^\s*\(#\|$\)' build/left-out.txt 2>/dev/null | sed 's/\s*#.*//' > "$T/left-out.list" || true
(cd src/main/java && find . -name '*.kt' | sed 's#^\./##') | grep -vxF -f "$T/left-out.list" | while read -r f; do
  mkdir -p "$T/kotlin-src/$(dirname "$f")"; ln -s "$PWD/src/main/java/$f" "$T/kotlin-src/$f"
done

# 2. AARs: classes.jar and libs/*.jar into target/classes (main) or target/test-classes (test only).
unpack() { # $1 = aar, $2 = class folder
  local name d; name=$(basename "$1" .aar); d="$T/aar/x/$name"
  [ -d "$d" ] && return 0
  mkdir -p "$d" "$2"; unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  # aapt1 reads neither aapt2's <id name=""/> nor API-31 attributes of framework-res 29
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\s*\/>/d'
  fi
  return 0
}
for a in "$T"/aar/main/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aar/all/*.aar; do
  [ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done

# 3. R for the app and every AAR package, and the apk Robolectric loads.
pkgs=(); resargs=()
for d in "$T"/aar/x/*/; do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
  [ -d "$d/res" ] && resargs+=(-S "$d/res")
done
mkdir -p "$T/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${resargs[@]}" -I "$FRAMEWORK" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/voxera-res.apk" > "$T/aapt.log" 2>&1 || { cat "$T/aapt.log"; exit 1; }

# 4. Robolectric's view of the app.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/voxera-res.apk
android_custom_package=com.dordalix.voxera
EOF
