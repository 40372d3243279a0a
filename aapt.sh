#!/bin/bash
# Run by Maven (generate-sources) after maven-dependency-plugin copied the app's AARs to
# target/aar/ and Robolectric's AARs to target/aar-test/.
# 1. unzips each AAR; its classes.jar (and libs/*.jar) goes into target/classes
#    (target/test-classes for Robolectric's), so javac and surefire see the classes;
# 2. builds assets/relatorioCCB.db from src/main/sql/relatorioCCB.sql with Debian's sqlite3;
# 3. runs aapt v1 once over the app's and the libraries' res/: R.java for the app and for
#    every library package that has resources (--extra-packages), and target/resources.ap_
#    (compiled resources + assets) for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T=target
res=() pkgs=()
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
for aar in $T/aar/*.aar $T/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d" && rm "$aar"   # so a version bump leaves no stale .aar
  case $aar in $T/aar-test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi
  done
  [ $out = $T/classes ] || continue
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    # aapt2-era AARs use syntax aapt v1 rejects: <id name="x"/>, a format on a framework attr
    # inside a styleable, and @id/x references to ids that are only declared further down.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf $T/assets && cp -r src/main/assets $T/assets
if [ -f src/main/sql/relatorioCCB.sql ]; then sqlite3 $T/assets/relatorioCCB.db < src/main/sql/relatorioCCB.sql; fi
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
