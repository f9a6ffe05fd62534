#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AARs that the pom copied, puts their classes
# in target/classes (test-scope ones in target/test-classes), and makes R and target/resources.ap_
# with Debian's aapt from src/main/res and each AAR's res. Run by the pom in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-x
mkdir -p $t/aar-x $t/classes $t/test-classes $t/generated-sources/r $t/test-classes/com/android/tools
res=() pkgs=()
for aar in $(cd $t/aar-all && find . -name '*.aar' | sort); do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$t/aar-all/$aar" -d "$d"
  out=$t/test-classes
  if [ -f "$t/aar/$aar" ]; then
    out=$t/classes
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.mitaren.inex
PROPS
