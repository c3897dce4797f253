#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go on the class path (the
# androidx.test ones, which Robolectric brings, on the test class path only), and their resources
# go with the app's to Debian's aapt, which makes the R classes and the resource APK.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
res=()
packages=()
mkdir -p $t/classes $t/test-classes $t/tmp $t/generated-sources/r
for aar in $t/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    case $name in
        androidx.*) out=$t/test-classes ;;
        *) out=$t/classes ;;
    esac
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d $out -x 'META-INF/*'
    fi
    case $name in androidx.*) continue ;; esac
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
