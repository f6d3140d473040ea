#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here (DESIGN.md, "Build"):
# unpacks every AAR that dependency:copy-dependencies put in target/aar-main and target/aar-test
# (classes.jar into target/classes or target/test-classes, res/ beside it), then runs Debian's aapt
# over src/main/res, the host stand-in's stubs/host/res and the AARs' res/ to make R.java (final ids)
# and target/res.apk for Robolectric.
# Usage: android-build.sh <project dir> <target dir>
set -euo pipefail
project=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
  echo "aapt and $framework are needed: apt-get install aapt android-framework-res" >&2
  exit 1
}

resources=()
packages=()
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target/aar-$scope"/*.aar; do
    [ -e "$aar" ] || continue
    unpacked=$target/aar-unpacked/$(basename "$aar" .aar)
    if [ ! -e "$unpacked/.done" ] || [ "$aar" -nt "$unpacked/.done" ]; then
      rm -rf "$unpacked"
      mkdir -p "$unpacked"
      unzip -q -o "$aar" -d "$unpacked"
      # aapt 1 reads neither <id name=".."/> nor the android:lStar attribute (API 31).
      find "$unpacked" -path '*/res/values*/*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"/d' -e '/android:lStar/d' {} +
      touch "$unpacked/.done"
    fi
    if [ -f "$unpacked/classes.jar" ] && [ "$unpacked/classes.jar" -nt "$classes/.aar-$(basename "$aar")" ]; then
      unzip -q -o "$unpacked/classes.jar" -d "$classes" -x 'META-INF/*'
      # Kotlin finds top-level functions through the .kotlin_module files.
      unzip -q -o "$unpacked/classes.jar" 'META-INF/*.kotlin_module' -d "$classes" 2>/dev/null || true
      touch "$classes/.aar-$(basename "$aar")"
    fi
    if [ "$scope" = main ] && [ -d "$unpacked/res" ]; then
      resources+=(-S "$unpacked/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/AndroidManifest.xml" | head -n1)")
    fi
  done
done

generated=$target/generated-sources/r
rm -rf "$generated"
mkdir -p "$generated"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$project/src/main/AndroidManifest.xml" \
  -S "$project/src/main/res" -S "$project/stubs/host/res" "${resources[@]}" \
  -A "$project/src/main/assets" \
  -I "$framework" \
  ${extra:+--extra-packages "$extra"} \
  -J "$generated" -F "$target/res.apk"
