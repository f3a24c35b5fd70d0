#!/bin/bash
# Unpacks the AARs that Maven copied into target/aar, puts their classes beside the app's and
# makes R and the resource table with Debian's aapt.
set -e
target=$1
cd "$(dirname "$0")"
unpacked=$target/aar/unpacked
res_dirs=()
for kind in main test; do
    classes=$target/classes
    [ $kind = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target"/aar/$kind/*.aar; do
        [ -e "$aar" ] || continue
        dir=$unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        # Libraries that others build on come last, so the ones that use them can override.
        if [ $kind = main ] && [ -d "$dir/res" ]; then
            case $(basename "$dir") in
                material-*|glide-*) res_dirs=(-S "$dir/res" "${res_dirs[@]}") ;;
                *) res_dirs+=(-S "$dir/res") ;;
            esac
        fi
    done
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_dirs[@]}" -J "$target/generated-sources/r" \
    --extra-packages androidx.appcompat:androidx.cardview:androidx.coordinatorlayout:androidx.core:androidx.recyclerview:androidx.transition:com.bumptech.glide:com.google.android.material \
    -F "$target/resources.ap_"
