#!/usr/bin/env bash
# Build step run by Maven: unpacks the AARs that Maven copied to target/aars (Maven puts no AAR on a
# class path), puts their classes into target/classes, and makes R and target/resources.ap_ with
# Debian's aapt from src/main/res and every AAR's res.
set -euo pipefail
cd "$(dirname "$0")"
gen=target/generated-sources/r
mkdir -p target/classes "$gen"
res=(-S src/main/res)
packages=()
for aar in target/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    # aapt 1 cannot link android:windowSplashScreen*, nor read <id name="..."/>
    case $dir in */core-splashscreen-*) rm -rf "$dir/res/values-v31" ;; esac
    [ -f "$dir/res/values/values.xml" ] && sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$dir/res/values/values.xml"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F target/resources.ap_
