#!/usr/bin/env bash
# Unpacks the support library's AARs, puts their classes on the class paths (compile scope in
# target/classes, test scope in target/test-classes) and makes R and target/resources.ap_ with aapt.
# Called by Maven (pom.xml, generate-sources) with the framework-res.apk to link against.
set -euo pipefail
framework_res=$1
t=target
rm -rf $t/aar $t/r
mkdir -p $t/aar $t/r $t/classes $t/test-classes
res=()
packages=''
for scope in compile test; do
  for aar in $t/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    out=$t/classes
    [ $scope = test ] && out=$t/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # unzip exits 11 when a jar holds nothing but META-INF.
      [ -e "$jar" ] && { unzip -qo "$jar" -d $out -x 'META-INF/*' || [ $? -eq 11 ]; }
    done
    if [ $scope = compile ]; then
      [ -d "$dir/res" ] && res+=(-S "$dir/res")
      package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      packages="$packages${packages:+:}$package"
    fi
  done
done
aapt package -f -m --auto-add-overlay -I "$framework_res" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -J $t/r -F $t/resources.ap_ --extra-packages "$packages"
