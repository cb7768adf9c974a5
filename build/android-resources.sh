#!/usr/bin/env bash
# The resource step of the Maven build (generate-sources): Debian's aapt over the app's res and the
# res of every library AAR, giving the resource table, the R.java of each library package, and the
# test_config.properties through which Robolectric finds table and manifest.
# Usage: build/android-resources.sh <framework-res.apk>; run from the project's root.
set -euo pipefail
framework=$1
out=target/android
rm -rf "$out" target/generated-sources/r
mkdir -p "$out/res" "$out/gen" target/generated-sources/r target/test-classes/com/android/tools

# Each AAR that the dependency plugin copied to target/aar/<scope> is unpacked, and its classes go
# where the compiler and the tests see them: main ones into target/classes, test ones into
# target/test-classes.
unpack() {
  for aar in target/aar/$1/*.aar; do
    dir=$out/aar/$1/$(basename "$aar" .aar)
    python3 -m zipfile -e "$aar" "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then python3 -m zipfile -e "$jar" "$2"; fi
    done
  done
}
unpack main target/classes
unpack test target/test-classes

# The app's res, with its ids declared public from R.java, so that the table gives each resource the
# id that the first commit's R.java gives it.
cp -r src/main/res "$out/res/app"
awk 'BEGIN { print "<resources>" }
     /static final class [a-z_]+ \{/ { type = $5 }
     /public static int [A-Za-z0-9_]+ = 0x/ { gsub(";", "", $6); printf "  <public type=\"%s\" name=\"%s\" id=\"%s\" />\n", type, $4, $6 }
     END { print "</resources>" }' src/main/java/art/lazying/aimemo/R.java > "$out/res/app/values/public.xml"

# Library res, rewritten for aapt 1: <id name="x"/> becomes <item type="id" .../>, and the API 31
# attribute android:lStar goes.
args=(-S "$out/res/app")
packages=()
for aar in "$out"/aar/main/*/; do
  name=$(basename "$aar")
  package=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$package" ] && packages+=("$package")
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] || continue
  cp -r "$aar/res" "$out/res/$name"
  find "$out/res/$name" -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"/d' \
    -e 's#[[:space:]]*android:lStar="[^"]*"##g' {} +
  args+=(-S "$out/res/$name")
done

# aapt 1 knows the API 29 framework: attributes of later APIs are left out of its copy of the manifest.
sed -e 's#[[:space:]]*android:localeConfig="[^"]*"##' src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"

status=0
aapt package -f -m -J "$out/gen" -M "$out/AndroidManifest.xml" "${args[@]}" --auto-add-overlay \
  --non-constant-id -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$out/resources.ap_" > "$out/aapt.log" 2>&1 || status=$?
grep -v -e 'nothing matches overlay file' -e 'for flavor' "$out/aapt.log" >&2 || true
[ "$status" = 0 ] || { echo "aapt failed ($status)" >&2; exit 1; }

# The app's own R.java is first-commit code: only the libraries' R classes are generated.
rm "$out/gen/art/lazying/aimemo/R.java"
cp -r "$out/gen/." target/generated-sources/r/
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=art.lazying.aimemo
PROPS
