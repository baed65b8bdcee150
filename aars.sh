#!/usr/bin/env bash
# Unpacks the AARs that Maven listed (main ones into target/classes, test-only ones into
# target/test-classes), then has Debian's aapt make R.java for the app and every library with
# resources, and the resource apk that Robolectric reads.
set -euo pipefail
mkdir -p target/aar target/classes target/test-classes target/generated-sources/r
res=() pkgs=()
unpack() { # aar, classes folder
  local dir=target/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  if [ "$2" = target/classes ] && [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
}
main=$(tr ':' '\n' < target/aars-main.txt)
for aar in $main; do unpack "$aar" target/classes; done
for aar in $(tr ':' '\n' < target/aars-test.txt); do
  grep -qxF "$aar" <<< "$main" || unpack "$aar" target/test-classes
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J target/generated-sources/r -F target/app.ap_
