#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AAR libraries that Maven copied to target/aar
# (and target/aar-test), puts their classes on the class paths and makes R for the app and every
# library with Debian's aapt (-I its API-29 framework), as ../shared/BUILD.md describes.
set -euo pipefail
cd "$(dirname "$0")"
T=target
OUT=$T/aar-unpacked
GEN=$T/generated-sources/r
rm -rf "$OUT" "$GEN"
mkdir -p "$OUT" "$GEN" $T/classes $T/test-classes
res=()
pkgs=()
for scope in aar aar-test; do
  dest=$T/classes
  [ $scope = aar-test ] && dest=$T/test-classes
  for aar in $T/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ $scope = aar-test ] && [ -e "$T/aar/$name.aar" ] && continue
    d=$OUT/$name
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    [ $scope = aar ] || continue
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    if [ -d "$d/res" ]; then
      # aapt v1 takes no <id name=".."/> shorthand in values files.
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$d/res")
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -J "$GEN" -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
