#!/usr/bin/env bash
# Android build steps that Maven has no plugin for; the pom runs this in generate-sources,
# after maven-dependency-plugin has copied the AARs to target/aar (compile) and
# target/aar-test (test).
#  1. Each AAR is unpacked into a folder of its own; its classes.jar (and libs/*.jar) is unpacked into the class output, as an
#     APK would carry them, so javac and the tests see the library classes.
#  2. Debian's aapt links the app's resources with the libraries' into R.java (one R per
#     library package) and the resource apk that Robolectric reads.
set -euo pipefail
target=$1
framework_res=$2
cd "$(dirname "$0")"

unpack_classes() {  # $1: folder of AARs, $2: class output folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    rm -rf "${aar%.aar}" && unzip -qo "$aar" -d "${aar%.aar}"
  done
  for jar in "$1"/*/classes.jar "$1"/*/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
  done
  rm -rf "$2/META-INF"
}
unpack_classes "$target/aar" "$target/classes"
unpack_classes "$target/aar-test" "$target/test-classes"

res_args=(-S src/main/res)
packages=()
for aar in "$target"/aar/*/; do
  if [ -d "$aar/res" ]; then
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
  -I "$framework_res" \
  -J "$target/generated-sources/r" -F "$target/app.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$target/app.ap_
android_custom_package=com.team.vr.letgomediaplayer
PROPS
