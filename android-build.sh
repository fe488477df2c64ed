#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources: android-build.sh <basedir> <build dir>
# Needs Debian packages aapt, android-framework-res, unzip.
set -euo pipefail
base=$1 out=$2
aar=$out/aar gen=$out/generated-sources/r
manifest=$base/src/main/AndroidManifest.xml
pkgof() { grep -o 'package="[^"]*"' "$1" | head -1 | cut -d'"' -f2; }

# 1. explode each AAR once; unzip its classes.jar (+ libs/*.jar) into the class output dir
explode() { # <aar subdir> <class dir>
  mkdir -p "$2"
  for f in "$aar/$1"/*.aar; do
    [ -e "$f" ] || continue
    d=${f%.aar}
    [ -d "$d" ] || unzip -qo "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
}
explode main "$out/classes"
explode test "$out/test-classes"

# 2. aapt: app res first (wins), then each AAR's res; R.java for the app and every AAR package
res=(-S "$base/src/main/res") pkgs=()
for d in "$aar"/main/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(pkgof "$d/AndroidManifest.xml")")
done
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$manifest" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A "$base/src/main/assets" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$gen" -F "$out/resources.ap_"

# 3. tell Robolectric (binary resources mode) where the resources are
cfg=$out/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$manifest
android_custom_package=$(pkgof "$manifest")
android_merged_assets=$base/src/main/assets
PROPS
