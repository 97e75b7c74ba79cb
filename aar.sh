#!/bin/sh
# Puts the AARs that Maven copied to target/aar on the class path (their classes.jar unpacked into
# target/classes) and runs aapt over the app's resources and theirs: R for each package, and the
# resource APK and test_config.properties through which Robolectric finds them.
set -e
T=target
rm -rf $T/aar-x
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res="" pkgs=""
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ]; then
    # Debian's aapt knows <item type="id" .../> but not the short <id .../>.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
rm -f $T/classes/META-INF/MANIFEST.MF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  -F $T/resources.ap_ --extra-packages "${pkgs#:}"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ellenia.direto.webview
PROPS
