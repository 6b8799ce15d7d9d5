#!/bin/bash
# Unpacks the AAR dependencies, puts their classes on the class path and makes R with aapt.
set -e
cd target
rm -rf aarx && mkdir -p aarx classes generated-sources/r
S=""; P=""
for a in aar/*.aar; do
  d=aarx/$(basename "$a" .aar); mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d classes -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    grep -rl '<id name' "$d/res" | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
    S="$S -S $d/res"
  fi
  [ -s "$d/R.txt" ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m -J generated-sources/r -M ../src/main/AndroidManifest.xml -S ../src/main/res $S --auto-add-overlay \
  --extra-packages "${P#:}" -I /usr/share/android-framework-res/framework-res.apk -A ../src/main/assets -F app.ap_
