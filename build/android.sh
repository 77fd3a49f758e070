#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources), in place of the
# Android Gradle plugin: unpacks the AARs that maven-dependency-plugin copied to target/aar, puts
# their classes on the class path (target/classes), merges the app's and the libraries' resources
# with Debian's aapt into R sources and a resources file for Robolectric, and builds the stand-in
# native library from stubs/getData.c.   Usage: bash build/android.sh JAVA_HOME
set -euo pipefail
java_home=$1
t=target
mkdir -p $t/classes $t/native $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res)
packages=()
for aar in $t/aar/*.aar; do
  d=$t/aar-unpacked/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes; done
    if [ -d "$d/res" ]; then
      # What aapt (API 29) cannot read in these libraries' res.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
      find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
  fi
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -A src/main/assets -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$extra"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=en.ur.alnoria
PROPS
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" stubs/getData.c -o $t/native/libgetData.so
