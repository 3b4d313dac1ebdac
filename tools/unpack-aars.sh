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
