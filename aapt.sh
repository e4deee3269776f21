#!/bin/bash
# Run by Maven in generate-sources, after the AARs are copied into target/aar: puts each AAR's
# classes into target/classes, and has aapt make R for the app and for each library, and the
# resource package (target/sr.ap_) that Robolectric loads.
set -e
cd "$(dirname "$0")"
mkdir -p target/classes target/gen
res=() packages=()
for aar in target/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J target/gen -F target/sr.ap_
javac --release 8 -nowarn -d target/classes $(find target/gen -name R.java)
