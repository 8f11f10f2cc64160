#!/bin/bash
# Fetches Capacitor, puts the AARs' classes on the class path and links the resources into Robolectric's apk.
set -e
[ -d node_modules/@capacitor/android ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
res=() pkgs=
for a in target/aar/*.aar; do
  d=${a%.aar}
  rm -rf $d && unzip -q $a -d $d && unzip -qo $d/classes.jar -d target/classes
  if [ -d $d/res ]; then
    res+=(-S $d/res)
    # aapt 1 knows no short <id name=".."/> form
    [ ! -f $d/res/values/values.xml ] || sed -i 's/<id name=/<item type="id" name=/' $d/res/values/values.xml
  fi
  [ ! -s $d/R.txt ] || pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
mkdir -p target/gen target/classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S $cap/res "${res[@]}" -A $cap/assets -A src/main/assets \
  -F target/app.apk -J target/gen --custom-package com.getcapacitor.android --extra-packages ${pkgs#:}
echo "android_resource_apk=$PWD/target/app.apk" > target/classes/com/android/tools/test_config.properties
