#!/usr/bin/env bash
# Runs aapt over the app's resources and those of every unpacked AAR; writes constant-id R classes
# for the app, the editor's own package, the connection library and every AAR package, the resource
# apk Robolectric reads, and Robolectric's test config.
set -e
cd "$(dirname "$0")"
T=${1:-target}
out=$T/generated-sources/r; mkdir -p "$out" $T/res $T/classes
for f in $T/aar-files/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/*'
  fi
done
mkdir -p $T/test-classes
for f in $T/aar-test-files/*.aar; do
  [ -f "$f" ] && unzip -q -o -p "$f" classes.jar > $T/test-aar.jar && unzip -q -o $T/test-aar.jar -d $T/test-classes -x 'META-INF/*'
done
args=(); pkgs=(com.google.blockly.android com.braririo.lib.net)
for d in $T/aar/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out" --extra-packages "$extra" -F $T/res/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$(cd $T && pwd)/res/resources.ap_
android_custom_package=com.braririo.android.microcoding_air
P
