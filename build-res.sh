#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar into target/classes, then links their res and
# Capacitor's with Debian's aapt: R classes in target/gen, resource apk target/app.ap_ for Robolectric.
set -e
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x $t/gen $t/assets
mkdir -p $t/aar-x $t/gen $t/assets $t/classes/com/android/tools
res=(-S $cap/res)
pkgs=com.getcapacitor.android
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do
    [ -f $j ] && unzip -qo $j -d $t/classes
  done
  [ -d $d/res ] || continue
  # aapt v1 wants ids as items, and knows no android:lStar (API 31): a local attr keeps its R field
  find $d/res -path '*/values*.xml' -exec \
    sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/name="android:lStar"/format="float" name="android_lStar"/' {} +
  res+=(-S $d/res)
  pkgs=$pkgs:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
cp -r $cap/assets/. src/test/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $t/assets \
  -J $t/gen --extra-packages $pkgs -F $t/app.ap_
printf 'android_resource_apk=target/app.ap_\nandroid_merged_manifest=src/main/AndroidManifest.xml\n' \
  > $t/classes/com/android/tools/test_config.properties
