#!/usr/bin/env bash
# Puts the AARs that Maven copied to target/aars on the class path and packages every resource with
# Debian's aapt (the app's res first, then Capacitor's, then each AAR's), writing the library R
# classes and Robolectric's test_config.properties. Argument: Capacitor's package dir.
set -euo pipefail
cap=$1
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/classes/com/android/tools
res=(-S src/main/res -S "$cap/src/main/res")
pkgs=com.getcapacitor.android
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -q -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d $t/classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt 1 knows neither aapt2's <id name="x"/> nor API 31's android:lStar.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g; s#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -A src/main/assets -A "$cap/src/main/assets" \
  --extra-packages "$pkgs" -m -J $t/generated-sources/r -F $t/app.ap_
# The app's own R.java stays the source.
rm -r $t/generated-sources/r/com/telvonor
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.telvonor.oniriatracker\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.ap_" > $t/classes/com/android/tools/test_config.properties
