#!/bin/bash
# Unpacks every AAR that Maven copied to target/aars: its classes go to target/classes, and
# aapt makes R for the app and for each library (AARs ship no R) from their res folders, plus
# target/resources.ap_, the resource package that Robolectric reads. $1: framework-res.apk.
set -euo pipefail
t=target
mkdir -p $t/classes $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for a in $t/aars/*.aar; do
    d=${a%.aar}
    rm -rf "$d"
    unzip -q -o "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        unzip -q -o "$d/classes.jar" -d $t/classes -x 'META-INF/*'
    fi
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I "$1" -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.ap_
