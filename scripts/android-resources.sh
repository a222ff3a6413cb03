#!/usr/bin/env bash
# Does what the Android Gradle plugin does for this app before javac runs: unpacks each AAR's
# classes into target/classes, links the app's, Capacitor's and the libraries' resources with
# Debian's aapt into target/resources.ap_ (assets included), writes the libraries' R classes and
# points Robolectric at the result. Maven runs it in generate-sources; $1 is Capacitor's src/main.
set -euo pipefail
cap=$1
t=target
aar=$t/aar
gen=$t/generated-sources/aapt
rm -rf "$aar" "$gen" "$t/assets" "$t/public-res"
mkdir -p "$aar" "$gen" "$t/classes" "$t/test-classes/com/android/tools" "$t/assets" "$t/public-res/values"

res=(-S src/main/res -S "$cap/res")
packages=()
for file in "$t"/aars/*.aar; do
  dir=$aar/$(basename "$file" .aar)
  unzip -q -o "$file" -d "$dir" classes.jar 'res/*' AndroidManifest.xml 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$t/classes"
  [ -d "$dir/res" ] || continue
  # aapt 1 reads ids only as <item type="id">, and its framework has no android:lStar.
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
  res+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # An R class is written only for a library whose classes read one; the committed ones stay.
  if [ -n "$package" ] && [ ! -f "src/main/java/${package//.//}/R.java" ] &&
    { unzip -p "$dir/classes.jar" 2>/dev/null || true; } | grep -qa "${package//.//}/R\\$"; then
    packages+=("$package")
  fi
done

# The app's R.java keeps its numbers: each of its fields becomes a public id.
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  awk '/static final class/ { type = $5 }
    /public static int/ { sub(/;/, "", $6); name = $4; if (type == "style") gsub(/_/, ".", name)
      printf "  <public type=\"%s\" name=\"%s\" id=\"0x%x\"/>\n", type, name, $6 }' \
    src/main/java/ai/lordatec/app/R.java
  echo '</resources>'
} > "$t/public-res/values/public.xml"

cp -r "$cap/assets/." src/main/assets/. "$t/assets/"

# Debian's framework predates the microphone service type; Robolectric reads the manifest itself.
sed 's/ android:foregroundServiceType="microphone"//' src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$t/AndroidManifest.xml" -S "$t/public-res" "${res[@]}" -A "$t/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --custom-package com.getcapacitor.android --extra-packages "$extra" \
  -F "$t/resources.ap_"

base=$(pwd)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$t/resources.ap_
android_custom_package=ai.lordatec.app
EOF
