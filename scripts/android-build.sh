#!/usr/bin/env bash
# Does for Maven what Gradle's Android plugin does: puts the aars' classes beside the app's, makes
# the R classes and the resource apk with Debian's aapt, and makes the cloud stand-in's keystore.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
mkdir -p $t/aar $t/classes $t/generated-sources/r
for aar in $t/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d $t/classes
  if [ -d "$dir/res" ]; then
    # aapt v1 takes neither <id name=".."/> nor API 31's android:lStar.
    find "$dir/res" -path '*values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
    res+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  # The first commit holds coordinatorlayout's R.
  [ "$package" = androidx.coordinatorlayout ] || packages=$packages:$package
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "$packages" \
  -F $t/app.ap_
[ -f $t/cloud.p12 ] || keytool -genkeypair -keyalg RSA -alias cloud -dname CN=cloud.northwind.example \
  -ext SAN=dns:cloud.northwind.example,dns:www.licensed-cloud.example -validity 3650 \
  -storetype PKCS12 -keystore $t/cloud.p12 -storepass changeit -keypass changeit
