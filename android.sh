#!/usr/bin/env bash
# Build step run by Maven (process-resources): what the Android build tools do for an app, with
# Debian's aapt. Unpacks the AARs that maven-dependency-plugin copied (their classes go into the
# output directory, as Maven puts no AAR on a class path), links the app's and the AARs' resources
# into an APK, compiles the generated R classes, and tells Robolectric where the APK and manifest are.
# Usage: android.sh <aar dir> <classes dir> <work dir>
set -euo pipefail
aars=$1 classes=$2 work=$3
base=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$work"
mkdir -p "$work/aar" "$work/gen" "$classes"
res_args=() packages=()
for aar in "$aars"/*.aar; do
    dir="$work/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know the <id name="x"/> short form
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# Copied again by the next build, so that an AAR whose version changed leaves no stale copy behind.
rm -rf "$aars"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    "${res_args[@]}" -I "$framework" --extra-packages "$extra" -J "$work/gen" -F "$work/resources.apk"
find "$work/gen" -name R.java > "$work/sources.txt"
javac -nowarn --release 17 -d "$classes" @"$work/sources.txt"

mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$work/resources.apk
android_custom_package=com.syrolio.tournament.v1
EOF
