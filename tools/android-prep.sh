#!/usr/bin/env bash
# android-prep.sh BASEDIR BUILDDIR -- run by exec-maven-plugin at generate-sources.
#  * unpacks the AARs that maven-dependency-plugin copied to BUILDDIR/aars/{main,all}
#      main AARs: classes.jar (+ libs/*.jar) -> BUILDDIR/classes (so javac and surefire see them)
#      test-only AARs (e.g. androidx.test:monitor): -> BUILDDIR/aar-test-classes (surefire additionalClasspathElements)
#  * runs Debian's aapt: R.java for the app + every AAR package -> BUILDDIR/generated-sources/r,
#      resource apk -> BUILDDIR/android/resources.ap_
#  * writes BUILDDIR/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$(cd "$1" && pwd); T=$2
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "android-prep: no aapt; run: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "android-prep: no $FW; run: apt-get install -y android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "android-prep: no unzip; run: apt-get install -y unzip" >&2; exit 1; }

EX=$T/aar-exploded
rm -rf "$EX" "$T/aar-test-classes" "$T/generated-sources/r"
mkdir -p "$EX" "$T/classes" "$T/aar-test-classes" "$T/generated-sources/r" "$T/android" \
         "$T/test-classes/com/android/tools"

explode() { # $1 = aar, $2 = where its classes go
  local aar=$1 dest=$2 d j
  d=$EX/$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$dest"; fi
  for j in "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
  done
}

shopt -s nullglob
main_aars=("$T"/aars/main/*.aar)
for aar in "${main_aars[@]}"; do explode "$aar" "$T/classes"; done
for aar in "$T"/aars/all/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] || explode "$aar" "$T/aar-test-classes"
done

# resource folders and R packages of the main AARs; a library's R.txt holds its dependencies'
# entries too, so sorting by R.txt size puts dependents before dependencies (earlier -S wins)
s_args=(); pkgs=()
while read -r _ d; do
  [ -d "$d/res" ] && s_args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ] && [[ " ${pkgs[*]} " != *" $p "* ]]; then pkgs+=("$p"); fi
done < <(for aar in "${main_aars[@]}"; do
           d=$EX/$(basename "$aar" .aar)
           [ -s "$d/R.txt" ] && echo "$(wc -l < "$d/R.txt") $d"
         done | sort -k1,1nr -k2)

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
# own library packages that use their own R
pkgs+=(cz.jalnenia.callinfo)
a_args=(); [ -d "$ASSETS" ] && a_args=(-A "$ASSETS")
x_args=(); [ ${#pkgs[@]} -gt 0 ] && x_args=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")

"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" -S "$RES" "${s_args[@]}" "${a_args[@]}" \
  -I "$FW" -J "$T/generated-sources/r" "${x_args[@]}" \
  -F "$T/android/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/android/resources.ap_
android_custom_package=$app_pkg
PROPS
echo "android-prep: ${#main_aars[@]} main AARs, R for $app_pkg + ${#pkgs[@]} library packages"
