#!/usr/bin/env bash
# Puts the androidx AARs' classes into target/classes and packages the app's manifest, res/ and
# assets/ with the libraries' resources into target/jaipur.ap_, which Robolectric loads.
# The libraries' R classes land in target/gen; the app's own R is the committed tv/R.java.
set -euo pipefail
src=$(cd "$(dirname "$0")/../main" && pwd)
cd "$1"
rm -rf aar gen && mkdir -p aar gen classes
res=() pkgs=()
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes -x 'META-INF/MANIFEST.MF'
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither aapt2's bare <id name=.../> nor attributes newer than framework-res.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>||g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M "$src/AndroidManifest.xml" -S "$src/res" "${res[@]}" \
  -A "$src/assets" -I /usr/share/android-framework-res/framework-res.apk -J gen -F jaipur.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm gen/de/zenlavia/jaipur/tv/R.java
