#!/bin/bash
# Unpacks the AARs that Maven resolved (their classes onto the class path, the test-only ones onto the
# test class path) and links the app's, Capacitor's and the AARs' resources with aapt into target/app.apk,
# writing the libraries' R classes to target/generated-sources/r. Run by Maven from the project root.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar $t/assets $t/generated-sources/r
mkdir -p $t/aar $t/assets $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
for aar in $(tr ':' ' ' < $t/aars-test.txt); do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$t/classes
  grep -qF "$aar" $t/aars-main.txt || out=$t/test-classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*'
  [ -d "$d/res" ] || continue
  # aapt 1 takes an id declared in values only as an item.
  # Debian's framework (API 29) has no android:lStar (API 31): androidx.core's color state lists get
  # their own attribute under the field name that its classes read.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
    -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' {} +
  res+=(-S "$d/res")
  pkgs+=("$(grep -o -m1 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S $cap/res "${res[@]}" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -m -J $t/generated-sources/r -A $t/assets -F $t/app.apk
