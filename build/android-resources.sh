#!/usr/bin/env bash
# Called by pom.xml at generate-sources. Maven puts no AAR on a class path, so each AAR is
# unpacked beside itself and the classes of its jars go where kotlinc, javac and surefire see
# them; aapt then writes R.java for the app and every AAR's package, and the resource APK that
# Robolectric loads through test_config.properties.
# Arguments: target dir, AAR dir, test AAR dir, R.java dir, framework-res.apk
set -euo pipefail
target=$1 aars=$2 test_aars=$3 r_dir=$4 framework=$5

unpack() { # AAR dir, class output dir
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    d=${a%.aar}
    rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$a")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then (cd "$2" && jar xf "$j"); fi
    done
  done
}

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$r_dir"
unpack "$aars" "$target/classes"
unpack "$test_aars" "$target/test-classes"

res=() pkgs=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -J "$r_dir" -F "$target/app.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.telnevel.aos\n' \
  "$PWD/src/main/AndroidManifest.xml" "$target/app.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
