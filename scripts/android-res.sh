#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs Maven lists (their classes into target/classes,
# test-only ones into target/test-classes), compiles the app's and the AARs' res with aapt, writes
# the R sources and Robolectric's test_config.properties.
set -euo pipefail
T=$PWD/target A=$PWD/target/aar G=$PWD/target/generated-sources/r APP=com.quatavik.callmy.v2
rm -rf "$A" "$G"; mkdir -p "$A" "$G" "$T/test-classes/com/android/tools"
res=(-S src/main/res) libs=()
aars() { tr : '\n' < "$T/aar-$1.txt"; echo; }
unpack() { # aar, classes dir
  local d=$A/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  [ -d "$d/res" ] || return 0
  # this aapt (Android 10's) does not read some newer syntax: patch the copies
  find "$d/res" -depth -type d -name '*-v[3-9][0-9]' -exec rm -rf {} +
  find "$d/res" -name '*.xml' -exec sed -i -E -e 's/<id name=/<item type="id" name=/g' \
    -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' -e 's#"android:lStar"/>#"android_lStar" format="float"/>#' \
    -e 's#<dimen name="([^"]*)">([^<]*%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' \
    -e 's#"@id/#"@+id/#g' {} +
  res+=(-S "$d/res") libs+=("$d")
}
for f in $(aars main); do unpack "$f" "$T/classes"; done
for f in $(aars test | grep -vxFf <(aars main)); do unpack "$f" "$T/test-classes"; done
# API 29's framework-res does not know foregroundServiceType specialUse: aapt gets a copy without it
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$G" -F "$T/resources.ap_" --output-text-symbols "$T"
# One small R per library package: the names of its R.txt, valued from the app's R.txt.
declare -A txt
for d in "${libs[@]}"; do
  p=$(grep -o ' package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -s "$d/R.txt" ] && [ "$p" != $APP ] && txt[$p]+=" $d/R.txt"
done
for p in "${!txt[@]}"; do
  mkdir -p "$G/${p//.//}"
  sort -u -k2,3 ${txt[$p]} | awk -v p="$p" 'NR==FNR { v[$2" "$3] = $0; next }
    FNR==1 { print "package " p ";\npublic final class R {" }
    { l = v[$2" "$3]; if (l == "") next; split(l, f, " ")
      if (f[2] != t) { if (t) print "}"; t = f[2]; print "public static final class " t " {" }
      sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", l); print "public static " f[1] " " f[3] " = " l ";" }
    END { if (t) print "}"; print "}" }' "$T/R.txt" - > "$G/${p//.//}/R.java"
done
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=$APP
P
