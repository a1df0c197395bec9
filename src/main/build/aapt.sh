#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars/main and target/aars/test, puts their
# classes on the class path (target/classes, target/test-classes) and makes R with Debian's aapt
# for the app and for each library package, with the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/../../.."
t=target
args=() packages=()
mkdir -p $t/aar
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  mkdir -p "$out"
  for aar in $t/aars/$scope/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$out"
    [ $scope = main ] || continue
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  done
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
