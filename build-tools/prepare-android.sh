#!/bin/sh
# Unpacks the support-library AARs onto the class paths and runs Debian's aapt: R.java for the app and
# the libraries that read their own R, the resource package Robolectric reads, and its test config.
# Called by pom.xml in generate-sources: $1 = target dir, $2 = framework-res.apk.
set -e
T=$(cd "$1" && pwd); FRAMEWORK=$2; A=$T/aar; GEN=$T/generated-sources/r
mkdir -p "$A/x" "$T/classes" "$T/test-classes/com/android/tools" "$GEN"
for f in "$A"/files/*.aar; do
    n=$(basename "$f" .aar); mkdir -p "$A/x/$n"; (cd "$A/x/$n" && jar xf "$f")
done
for d in "$A"/x/*; do
    case $d in *androidx.test*) out=$T/test-classes;; *) out=$T/classes;; esac
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$out"; fi
done
aapt package -f -m --auto-add-overlay -J "$GEN" -M AndroidManifest.xml -S src/main/res \
    -S "$A/x/com.android.support.appcompat-v7/res" -S "$A/x/com.android.support.recyclerview-v7/res" \
    -S "$A/x/com.android.support.support-compat/res" -A src/main/assets \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat \
    -I "$FRAMEWORK" -F "$T/resources.ap_"
P=$(pwd)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.miritix.akon\n' \
    "$P/AndroidManifest.xml" "$T/resources.ap_" "$P/src/main/assets" > "$T/test-classes/com/android/tools/test_config.properties"
