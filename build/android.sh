#!/usr/bin/env bash
# Does the Android part of the build that Maven has no plugin for here: unpacks the AARs
# (arguments: main-scope and test-scope AAR paths, each list joined with ':'), puts their classes
# on the class paths, makes R for the app and every library with Debian's aapt, and tells
# Robolectric where the resource apk and manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$PWD/target
rm -rf "$out/aar" "$out/r"
mkdir -p "$out/aar" "$out/r" "$out/classes" "$out/test-classes/com/android/tools"

unpack() { # aar-list classes-dir
    local aar dir
    IFS=: read -ra aars <<< "$1"
    for aar in "${aars[@]}"; do
        dir=$out/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
        done
        if [ -d "$dir/res" ] && [ "$2" = "$out/classes" ]; then
            sed -i 's/<id name=/<item type="id" name=/' "$dir"/res/values*/*.xml 2>/dev/null || true
            res+=(-S "$dir/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
}
res=() pkgs=()
unpack "${1:-}" "$out/classes"
unpack "${2:-}" "$out/test-classes"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package ee.evrovik.enefit --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$out/r" -F "$out/app.apk"
javac -nowarn -d "$out/classes" $(find "$out/r" -name '*.java')

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ee.evrovik.enefit
PROPS
