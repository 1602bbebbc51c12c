#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven lists in target/aar-*.txt into the class
# folders, then runs Debian's aapt over src/main/res and the AARs' res/ to make R.java and the
# resources apk that Robolectric loads (through com/android/tools/test_config.properties).
set -euo pipefail
frameworkRes="$1"
cd "$(dirname "$0")"
target=$PWD/target
work=$target/aar
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

resDirs=()
packages=()
unpack() { # $1: list file, $2: class folder
    [ -s "$1" ] || return 0
    { tr ':' '\n' < "$1"; echo; } | grep -v '^$' > "$1.lines"
    while read -r aar; do
        name=$(basename "$aar" .aar)
        dir=$work/$name
        if [ ! -f "$dir/.done" ]; then
            rm -rf "$dir" && mkdir -p "$dir"
            unzip -qo "$aar" -d "$dir"
            [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dir/classes" -x 'META-INF/*'
            for jar in "$dir"/libs/*.jar; do
                [ -f "$jar" ] && unzip -qo "$jar" -d "$dir/classes" -x 'META-INF/*'
            done
            # Debian's aapt (Android 10) does not know aapt2's <id name="x"/> shorthand.
            if [ -d "$dir/res" ]; then
                { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
            fi
            touch "$dir/.done"
        fi
        [ -d "$dir/classes" ] && cp -r "$dir/classes/." "$2/"
        if [ "$2" = "$target/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            echo "$dir" >> "$work/res-libs.txt"
        fi
    done < "$1.lines"
}
rm -f "$work/res-libs.txt"
unpack "$target/aar-runtime.txt" "$target/classes"
unpack "$target/aar-test.txt" "$target/test-classes"

args=()
extra=()
if [ -f "$work/res-libs.txt" ]; then
    while read -r dir; do
        args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -n "$pkg" ] && extra+=("$pkg")
    done < "$work/res-libs.txt"
fi
extraArg=()
if [ ${#extra[@]} -gt 0 ]; then
    extraArg=(--extra-packages "$(IFS=:; echo "${extra[*]}")")
fi
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" "${extraArg[@]}" \
    -I "$frameworkRes" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.ralvotro.cozycozy
EOF
