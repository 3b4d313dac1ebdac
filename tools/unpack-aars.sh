#!/usr/bin/env bash
# Puts the classes of every AAR dependency on the class paths: main AARs into target/classes,
# test-only AARs into target/test-classes. Each AAR is also kept unzipped under
# target/aars/unpacked for the resource step.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/aars/unpacked
unpack() { # aar, classes dir
  local name dir
  name=$(basename "$1" .aar)
  dir=$t/aars/unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF'
  done
  return 0
}
for aar in $t/aars/main/*.aar; do unpack "$aar" $t/classes; done
for aar in $t/aars/test/*.aar; do
  [ -f "$t/aars/main/$(basename "$aar")" ] || unpack "$aar" $t/test-classes
done

# Resources: Debian's aapt builds R for the app and for every library with resources, and the
# resource APK that Robolectric loads. aapt 1 cannot read two things in the libraries' values:
# <id name="x"/> (rewritten as an id item) and android:lStar (newer than framework-res; dropped).
res_args=() packages=()
for dir in $t/aars/unpacked/*/; do
  [ -s "$dir/R.txt" ] && [ -d "$dir/res" ] || continue
  fixed=$t/aars/res/$(basename "$dir")
  if [ ! -d "$fixed" ]; then
    mkdir -p "$fixed" && cp -r "$dir/res/." "$fixed/"
    find "$fixed" -path '*/values*/*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' {} +
  fi
  res_args+=(-S "$fixed")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
gen=$t/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F $t/resources.apk
javac -nowarn -d $t/classes $(find "$gen" -name R.java)
