#!/usr/bin/env bash
# Runs aapt over the app's resources and those of its libraries (the unpacked AARs and apklibs):
# writes R for the app and every library package, and the binary resources file for Robolectric.
set -euo pipefail
target=$1
cd "$(dirname "$0")"
res=() packages=()
for lib in "$target"/aar/*/ "$target"/apklib/*/; do
  [ -f "$lib/AndroidManifest.xml" ] || continue
  [ -d "$lib/res" ] && res+=(-S "$lib/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
# The app holds its own Manifest.java (the permission names); aapt's copy would be a duplicate class.
rm -f "$target/generated-sources/r/br/com/renretra/yonbike/Manifest.java"
