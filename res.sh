#!/bin/bash
# The Android resource step, run by pom.xml: unpacks the AARs copied to target/aar, puts their
# classes into target/classes, then runs Debian's aapt on the app's and the libraries' resources,
# writing target/app.ap_ (read by Robolectric) and the R classes of every package.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes gen
res=(-S ../src/main/res) packages=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q "$aar" -d "$dir"
  unzip -q -o "$dir/classes.jar" -d classes
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
# What aapt v1 can't read: <id> tags, API 31 splash screen attributes and core's android:lStar.
sed -i 's/<id name=/<item type="id" name=/' aar/*/res/values*/*.xml
rm -rf aar/core-splashscreen-*/res/values-v31
sed -i '/<attr name="android:lStar"/d' aar/core-1*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d classes $(find gen -name R.java)
