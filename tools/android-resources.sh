#!/usr/bin/env bash
# Android resource step for the plain-Maven build (called by exec-maven-plugin in generate-sources).
#
#  1. unpacks every AAR listed by maven-dependency-plugin:build-classpath (Maven resolution order)
#     into target/android/aars/<name>/
#  2. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes (main AARs) or
#     target/test-classes (test-only AARs) -- Maven never puts AARs on a class path itself
#  3. copies each AAR's res/ to target/android/res/<name>/ with fix-ups that Debian's aapt (v1) needs
#  4. runs aapt once: R.java for the app (--custom-package) and for every library package
#     (--extra-packages) into target/generated-sources/aapt, plus target/android/resources.ap_
#  5. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
#
# usage: android-resources.sh BASEDIR BUILD_DIR R_PACKAGE [FRAMEWORK_RES_APK [FRAMEWORK_API [APP_EXTRA_PACKAGES [RES_OVERLAY [HOME]]]]]
set -euo pipefail

BASEDIR=$1
BUILD=$2
R_PACKAGE=$3
FRAMEWORK=${4:-/usr/share/android-framework-res/framework-res.apk}
FRAMEWORK_API=${5:-29}   # API level of that framework-res.apk (Debian bookworm: Android 10 = 29)
APP_EXTRA=${6:-}         # more packages (colon separated) that get a copy of the app's R class
OVERLAY=${7:-}           # a flavour's resource folder, put ahead of src/main/res
HOME_ACTIVITY=${8:-}     # a flavour's home: it takes MainActivity's place as the launcher

OUT=$BUILD/android
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
GEN=$BUILD/generated-sources/aapt

command -v aapt >/dev/null || { echo "aapt not found: run tools/install-build-deps.sh" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: run tools/install-build-deps.sh" >&2; exit 1; }

unzip_to() { # zip dest [unzip options...]
  local zip=$1 dest=$2; shift 2
  if command -v unzip >/dev/null; then
    unzip -q -o "$zip" "$@" -d "$dest"
  else
    (mkdir -p "$dest" && cd "$dest" && jar xf "$zip")
  fi
}

rm -rf "$OUT/aars" "$OUT/res" "$OUT/assets" "$GEN"
mkdir -p "$OUT/aars" "$OUT/res" "$OUT/assets" "$GEN" "$BUILD/classes" "$BUILD/test-classes"
if [ -n "$HOME_ACTIVITY" ] && [ "$HOME_ACTIVITY" != com.peldalio.fuelbook.MainActivity ]; then
  sed "s#\"com.peldalio.fuelbook.MainActivity\"#\"$HOME_ACTIVITY\"#" "$MANIFEST" > "$OUT/AndroidManifest.xml"
  MANIFEST=$OUT/AndroidManifest.xml
fi

# class-path files written by maven-dependency-plugin:build-classpath (path-separator separated)
split() { tr ':;' '\n\n' < "$1" | grep '\.aar$' || true; }
mapfile -t MAIN_AARS < <(split "$OUT/aars-main.txt")
mapfile -t ALL_AARS < <(split "$OUT/aars-test.txt")

RES_ARGS=()
PACKAGES=()
if [ -n "$OVERLAY" ] && [ -d "$OVERLAY" ]; then RES_ARGS+=(-S "$OVERLAY"); fi
if [ -d "$BASEDIR/src/main/res" ]; then RES_ARGS+=(-S "$BASEDIR/src/main/res"); fi
PACKAGES+=($(echo "$APP_EXTRA" | tr ':' ' '))
if [ -d "$BASEDIR/src/main/assets" ]; then cp -r "$BASEDIR/src/main/assets/." "$OUT/assets/"; fi

for aar in "${ALL_AARS[@]}"; do
  name=$(basename "$aar" .aar)
  dir=$OUT/aars/$name
  unzip_to "$aar" "$dir"

  classes_dest=$BUILD/test-classes
  for m in "${MAIN_AARS[@]}"; do [ "$m" = "$aar" ] && classes_dest=$BUILD/classes && break; done
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip_to "$jar" "$classes_dest"
  done

  if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$OUT/assets/"; fi

  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$OUT/res/$name"
    # drop resource folders for API levels above the framework-res.apk that aapt compiles against
    # (e.g. material >= 1.5 values-v31/color-v31 reference @android:color/system_* of API 31)
    for q in "$OUT/res/$name"/*; do
      if [[ $(basename "$q") =~ -v([0-9]+)$ ]] && (( BASH_REMATCH[1] > FRAMEWORK_API )); then rm -rf "$q"; fi
    done
    # aapt v1 fix-ups for resources written for aapt2:
    #  - <id name="x"/> shorthand              -> <item type="id" name="x"/>
    #  - <attr format=".." name="android:x"/>  -> <attr name="android:x"/> (no re-definition of framework attrs)
    find "$OUT/res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]+)">([0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    #  - forward references "@id/x" to ids declared later with "@+id/x" -> "@+id/x"
    find "$OUT/res/$name" -name '*.xml' -not -path '*/values*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    RES_ARGS+=(-S "$OUT/res/$name")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -n "$pkg" ] && [ "$pkg" != "$R_PACKAGE" ]; then PACKAGES+=("$pkg"); fi
  fi
done

EXTRA=$(printf '%s\n' "${PACKAGES[@]}" | awk 'NF && !seen[$0]++' | paste -sd: -)
ASSET_ARGS=()
if [ -n "$(ls -A "$OUT/assets")" ]; then ASSET_ARGS=(-A "$OUT/assets"); fi

# -S order = precedence: app first, then libraries in Maven's resolution order
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -J "$GEN" \
  --custom-package "$R_PACKAGE" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"

# Robolectric's "build system API" file (what AGP writes for unitTests.includeAndroidResources)
CFG=$BUILD/test-classes/com/android/tools
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_merged_assets=$OUT/assets
PROPS
echo "aapt: $(( ${#RES_ARGS[@]} / 2 )) res dirs, R for $R_PACKAGE + $(echo "$EXTRA" | tr ':' '\n' | grep -c .) library packages"
