#!/usr/bin/env bash
# Build step (maven-antrun, generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aars/{main,test}, puts their classes on the class paths, has aapt make R for the app
# and each AAR package plus the resource APK, and writes Robolectric's test_config.properties.
set -euo pipefail
target=$1
project=$(cd "$target/.." && pwd)
cd "$target"
mkdir -p unpacked generated-sources/r classes test-classes/com/android/tools

for scope in main test; do
    classes=classes
    [ "$scope" = test ] && classes=test-classes
    for aar in aars/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=unpacked/$scope/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
        done
    done
done

resources=()
packages=()
for dir in unpacked/main/*; do
    [ -d "$dir/res" ] && resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)

aapt package -f -m --auto-add-overlay \
    -M "$project/src/main/AndroidManifest.xml" -S "$project/src/main/res" "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r --extra-packages "$extra" -F resources.ap_

cat > test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$project/src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.ap_
android_custom_package=com.st.smartplug
EOF
