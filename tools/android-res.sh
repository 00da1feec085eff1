#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin) before compiling. Maven copies the Android libraries
# (aars) to target/aars but puts none on a classpath: this unpacks each one's classes into
# target/classes, then runs Debian's aapt over the app's res and every library's res, making R for
# com.smartpay.delivery and each library package, and target/resources.ap_ for Robolectric.
# The test libraries' aars (target/test-aars) only give their classes, to target/test-classes.
# Usage: tools/android-res.sh <framework-res.apk>, from the project's root.
set -euo pipefail
framework=$1
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/test-classes target/generated-sources/r
res=()
packages=()
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qq -o "$jar" -d target/classes; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt 10 refuses a format on a library's copy of an android: attribute ("already defined").
        find "$dir/res" -path '*/values*/*.xml' -exec \
            sed -i -E 's/<attr format="[^"]*" (name="android:)/<attr \1/g; s/(<attr name="android:[^"]*") format="[^"]*"/\1/g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in target/test-aars/*.aar; do
    if [ ! -f "target/aars/$(basename "$aar")" ]; then
        unzip -qq -o -j "$aar" classes.jar -d "target/aar/test"
        unzip -qq -o target/aar/test/classes.jar -d target/test-classes
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -F target/resources.ap_ -J target/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
