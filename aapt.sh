#!/usr/bin/env bash
# Unpacks the support-library AARs (classes into the class output, res/ linked by aapt) and makes R and
# the resource package Robolectric reads. Run by Maven: "aapt.sh main|test BUILD_DIRECTORY".
set -euo pipefail
cd "$(dirname "$0")"
T=${2:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() {  # $1 = folder of AARs, $2 = class output; prints each unpacked folder
    local aar dir
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$T/aar/$(basename "$aar" .aar)
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" && rm -rf "$2/META-INF"
        echo "$dir"
    done
}

if [ "$1" = test ]; then
    unpack $T/test-aars $T/test-classes > /dev/null
    exit 0
fi

res=(-S src/main/res)
packages=""
for dir in $(unpack $T/aars $T/classes); do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        packages="$packages${packages:+:}$pkg"
    fi
done
out=$T/generated-sources/r
rm -rf "$out"; mkdir -p "$out"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -I "$FRAMEWORK" -J "$out" --extra-packages "$packages" -F $T/koi.ap_
# The project keeps its own Manifest.java.
find "$out" -name Manifest.java -delete
