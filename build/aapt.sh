#!/bin/bash
# Unpacks the AARs that Maven copied: each classes.jar into target/classes, each res/ to aapt.
# Then makes R.java for the app and for every AAR's package, and the resource apk Robolectric reads.
# Run by Maven (pom.xml, generate-sources): build/aapt.sh TARGET FRAMEWORK_RES_APK
set -euo pipefail
target=$1 framework=$2
res=() packages=()
mkdir -p "$target/classes" "$target/r" "$target/assets"
for aar in "$target"/aars/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qo "$jar" -x 'META-INF/*' -d "$target/classes" 2>/dev/null || [ $? = 11 ]; }
  done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # androidx AARs are here for their classes (PermissionUtils, Robolectric): their resources
  # repeat the support library's under other formats, so aapt gets the support library's alone.
  case $package in androidx.*) continue;; esac
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  packages+=("$package")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A "$target/assets" \
  -I "$framework" -J "$target/r" -F "$target/resources.ap_"
