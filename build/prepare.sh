#!/bin/bash
# Build steps Maven has no plugin for here: AAR classes on the class path, aapt (R and resources.ap_),
# protoc, aidl and the native engine stand-in.
set -e
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/generated-sources/proto $T/generated-sources/aidl $T/native
RES_ARGS=""
PKGS=""
for a in $T/aar/*.aar; do
  d=$T/aar/$(basename "$a" .aar)/
  [ -d "$d" ] || (mkdir -p "$d" && unzip -qo "$a" -d "$d")
  [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -qo "../../$d/classes.jar")
  for j in "$d"libs/*.jar; do [ -f "$j" ] && (cd $T/classes && unzip -qo "../../$j"); done
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # androidx resources repeat the support library's under other formats: the support library's are used
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [[ $p != androidx.* ]]; then
    RES_ARGS="$RES_ARGS -S $d/res"
    PKGS="$PKGS:$p"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $RES_ARGS \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "${PKGS#:}" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.pellera.antivirus
P
protoc -Isrc/main/proto --java_out=$T/generated-sources/proto src/main/proto/*.proto
for f in $(find src/main/aidl -name '*.aidl'); do
  aidl -Isrc/main/aidl -o$T/generated-sources/aidl "$f"
done
JH=$(dirname $(dirname $(readlink -f $(which javac))))
gcc -shared -fPIC -O2 -I$JH/include -I$JH/include/linux stubs/zcloud/native/*.c -o $T/native/libzcloud.so
