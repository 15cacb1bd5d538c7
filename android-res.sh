#!/usr/bin/env bash
# Makes R and the resource apk with Debian's aapt: unzips the AARs that Maven resolved (their
# classes go to the class path), mends what aapt 1 reads more strictly than aapt2, then packages
# src/main/res over the AARs' res. Usage: android-res.sh <app package> <build dir>
set -euo pipefail
pkg=$1 out=$2
aar=$out/aar gen=$out/generated-sources/r
mkdir -p "$aar/_ids/res/values" "$gen" "$out/classes"
res=() pkgs=(com.qs.baseframe)
IFS=: read -r -a aars < "$out/aars.txt" || true
for f in "${aars[@]}"; do
  d=$aar/$(basename "$f" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out/classes" -x 'META-INF/*' 2>/dev/null
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out/classes" -x 'META-INF/*' 2>/dev/null; done
    # aapt 1: no format= on android: attrs in a styleable, no <id name=""/>
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/g' {} + 2>/dev/null || true
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ "$p" = androidx.cardview ] || pkgs+=("$p")
  fi
done
# aapt 1 takes no forward @id/ reference: declare every id that res files name
grep -rhoE '@\+?id/[A-Za-z0-9_]+' src/main/res "$aar"/*/res 2>/dev/null | sed 's/.*id\///' | sort -u |
  awk 'BEGIN{print "<resources>"} {print "<item type=\"id\" name=\""$0"\"/>"} END{print "</resources>"}' \
  > "$aar/_ids/res/values/ids.xml"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -S "$aar/_ids/res" \
  "${assets[@]}" -J "$gen" -F "$out/resources.ap_" --custom-package "$pkg" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}"):androidx.cardview"
# a package whose R.java the sources keep gets its generated R in a dotted folder (javac does not
# check the folder), so the compiler's exclude drops only the kept copy
mkdir -p "$gen/androidx.cardview" && mv "$gen/androidx/cardview/R.java" "$gen/androidx.cardview/R.java"
