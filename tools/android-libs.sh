#!/usr/bin/env bash
# Run by the build (initialize phase): unpacks the Android libraries (AARs) that Maven copied to target/aars,
# puts their classes into target/classes, and has aapt make R (for the app and every library) and the
# resource APK that Robolectric loads (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
res=() pkgs=()
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/$n
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 does not know the <id name="x"/> tag of newer libraries
    { grep -rl "<id name=" "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g'
    res+=(-S "$d/res")
    pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_" >"$T/aapt.log" 2>&1 \
  || { cat "$T/aapt.log"; exit 1; }
# Robolectric takes a class from its platform jar before the class path, and that jar keeps the platform's older copy of
# a few Apache HTTP classes, which mixed with the served httpclient's: the runs' platform jar (robolectric-deps.properties)
# is the build's copy of it without them.
for j in "$T"/platform/*.jar; do
  if unzip -l "$j" 'org/apache/http/*' >/dev/null 2>&1; then zip -qd "$j" 'org/apache/http/*'; fi
done
mkdir -p "$T/classes/com/android/tools"
cat >"$T/classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.dordero.android.idriveonline
P
