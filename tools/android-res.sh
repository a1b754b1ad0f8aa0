#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aars, puts their classes into target/classes, compiles the app's resources together
# with theirs using Debian's aapt into target/resources.ap_ and the R classes, and writes the
# config through which Robolectric finds that APK.
set -euo pipefail
cd "$1"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/aar-ids" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/aar-ids/values" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res=()
packages=()
for a in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$a" .aar)"
    mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*' 2>/dev/null; done
    if [ -d "$d/res" ]; then
        # aapt v1 rejects <id name=.../> and a format on android: attributes
        { grep -rlZ -e '<id name=' -e 'format="[^"]*" name="android:' "$d/res" || true; } | xargs -0 -r sed -i \
            -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g'
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done

# ids used by the libraries' layouts before they are defined
{
    echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    cat "$T"/aar/*/R.txt 2>/dev/null | awk '$1 == "int" && $2 == "id" { print $3 }' | sort -u \
        | sed 's/.*/<item type="id" name="&"\/>/'
    echo '</resources>'
} > "$T/aar-ids/values/ids.xml"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res[@]}" -S "$T/aar-ids" \
    -J "$T/generated-sources/r" --custom-package com.callanex.manage -F "$T/resources.ap_"

# Each library's R is a thin subclass of the app's R classes (androidx.cardview.R is in src).
APP_R="$T/generated-sources/r/com/callanex/manage/R.java"
sed -i 's/public static final class/public static class/' "$APP_R"
kinds=$(sed -n 's/.*public static class \([a-z]*\) {.*/\1/p' "$APP_R")
for p in $(printf '%s\n' "${packages[@]}" | sort -u); do
    [ "$p" = com.callanex.manage ] || [ "$p" = androidx.cardview ] && continue
    dir="$T/generated-sources/r/${p//.//}"
    mkdir -p "$dir"
    {
        echo "package $p;"
        echo "public final class R {"
        for k in $kinds; do echo "    public static class $k extends com.callanex.manage.R.$k {}"; done
        echo "}"
    } > "$dir/R.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.callanex.manage
EOF
