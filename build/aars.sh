#!/bin/bash
# Makes the AARs usable without Gradle: unpacks each one, links all resources
# with aapt into target/app.apk and R classes, and unpacks their classes.
# Argument: the framework-res.apk to link against.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/gen && mkdir -p $t/aar $t/gen $t/classes $t/test-classes
for scope in compile runtime test; do
  for f in $t/aars/$scope/*.aar; do
    [ -e "$f" ] || continue
    d=$t/aar/$scope/$(basename "$f" .aar)
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    out=$t/classes; [ $scope = test ] && out=$t/test-classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d $out; done
  done
done
# aapt v1 (API 29) can't read two forms in newer AARs' values
sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
  $t/aar/{compile,runtime}/*/res/values*/*.xml 2>/dev/null || true
args=() pkgs=()
for d in $t/aar/{compile,runtime}/*; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  args+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" -S src/main/res "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/gen -F $t/app.apk
javac -nowarn -d $t/classes $(find $t/gen -name '*.java')
