#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, compiles their resources and the app's with
# aapt2, links them against the framework into target/res.apk, writes R for the app's two
# packages and every library package, and tells Robolectric where the resources are.
set -euo pipefail
framework=$1
t=target
mkdir -p $t/flat $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
packages=com.lorrovia.valuemobile
libs=()
for aar in $t/aar/*.aar; do
  x=${aar%.aar}
  if [ ! -d "$x" ]; then
    unzip -q -o "$aar" -d "$x"
    [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d $t/classes -x 'META-INF/MANIFEST.MF'
  fi
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)"
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    name=$(basename "$x")
    [ -f $t/flat/$name.zip ] || aapt2 compile --dir "$x/res" -o $t/flat/$name.zip
    libs+=(-R $t/flat/$name.zip)
  fi
done
rm -f $t/flat/app.zip
aapt2 compile --dir src/main/res -o $t/flat/app.zip
aapt2 link -o $t/res.apk -I "$framework" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${libs[@]}" -R $t/flat/app.zip \
  --java $t/generated-sources/r --extra-packages "$packages"
root=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/res.apk
android_custom_package=com.lorrovia.valueplusmobile
PROPS
