#!/usr/bin/env bash
# Run by Maven (generate-sources, after copy-dependencies has put the AARs in target/aars):
# unpacks each AAR's classes onto the class path and links the app's, Capacitor's and the AARs'
# res and assets with Debian's aapt into target/resources.apk, the apk Robolectric reads. R classes
# go to target/generated-sources/r for Capacitor and each AAR package; the committed
# digital.lindwurm.propphone.R is left alone (--custom-package).
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
out=target
rm -rf "$out/aar" "$out/assets" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/assets" "$out/generated-sources/r" "$out/classes"
res=() packages=()
for aar in "$out"/aars/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
# This aapt (API 29 framework) knows no android:lStar and no aapt2 shorthand <id name="x"/>.
find "$out/aar" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e '/android:lStar/d' -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
cp -r "$cap/assets/." src/main/assets/. "$out/assets/"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -S "$cap/res" "${res[@]}" \
    -A "$out/assets" \
    -F "$out/resources.apk" \
    -J "$out/generated-sources/r" \
    --custom-package com.getcapacitor.android --extra-packages "$extra"
