#!/usr/bin/env bash
# Compiles the app's and the AARs' resources with aapt (v1): R.java for the app package,
# the extra app packages and every AAR package, and the resource APK Robolectric reads.
# usage: aapt-package.sh <basedir> <builddir> <extraAppPackages(colon-sep)> <framework-res.apk> [aapt]
set -euo pipefail
BASEDIR=$1; BUILD=$2; APP_EXTRA=$3; FRAMEWORK=$4; AAPT=${5:-aapt}
GEN="$BUILD/generated-sources/r"
OUT="$BUILD/robolectric"
rm -rf "$GEN" "$BUILD/aars" "$BUILD/test-aars"; mkdir -p "$GEN" "$OUT"

unpack() { # <dir of .aar files> <dest root>
  [ -d "$1" ] || return 0
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    local dest="$2/$(basename "$f" .aar)"
    mkdir -p "$dest"
    unzip -q -o "$f" -d "$dest"
  done
}
unpack "$BUILD/aar-files/main" "$BUILD/aars"
# aapt (v1) does not know the aapt2 shorthand <id name="x"/> of newer AARs
find "$BUILD/aars" -path '*/res/values*' -name '*.xml' -print0 | \
  xargs -0 -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
unpack "$BUILD/aar-files/test" "$BUILD/test-aars"

res_args=(-S "$BASEDIR/src/main/res")      # the first -S wins on conflicts
pkgs=()
for d in "$BUILD"/aars/*/; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p')
  [ -n "$p" ] && pkgs+=("$p")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
done
extra=$(printf '%s\n' ${APP_EXTRA//:/ } "${pkgs[@]}" | sort -u | paste -sd: -)
asset_args=()
[ -d "$BASEDIR/src/main/assets" ] && asset_args=(-A "$BASEDIR/src/main/assets")

"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  -J "$GEN" -F "$OUT/resources.ap_" \
  --extra-packages "$extra" \
  "${asset_args[@]}" "${res_args[@]}"
