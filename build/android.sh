#!/bin/bash
# The Android part of the Maven build, run in generate-sources: puts the classes of the AARs that
# maven-dependency-plugin copied to target/aar on the class paths, runs Debian's aapt over the app's
# and the libraries' resources, compiles the R classes and tells Robolectric where the APK is.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar/unpacked" "$T/r"
mkdir -p "$T/aar/unpacked" "$T/classes" "$T/test-classes/com/android/tools" "$T/r"
res=() pkgs=()
for scope in main test; do
    for aar in "$T"/aar/$scope/*.aar; do
        d=$T/aar/unpacked/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$d"
        [ $scope = main ] && out=$T/classes || out=$T/test-classes
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
        [ $scope = main ] && [ -d "$d/res" ] || continue
        # aapt v1 knows neither API 30+ resource folders nor aapt2's <id name="x"/> shorthand.
        rm -rf "$d"/res/*-v3[0-9]*
        { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
        res+=(-S "$d/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$T/r" -F "$T/resources.apk"
javac -nowarn -d "$T/classes" $(find "$T/r" -name '*.java')
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dorvalio.tv
EOF
