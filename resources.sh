#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes, res into
# target/libres), makes R for the app and every library package with Debian's aapt, and
# points Robolectric at the resource apk.
set -euo pipefail
T=target
mkdir -p $T/classes $T/libres $T/generated-sources/r $T/test-classes/com/android/tools
stamp=$T/libres/.stamp
if [ "$(cat $stamp 2>/dev/null)" != "$(ls $T/aar)" ]; then
  for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/libres/$name
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && unzip -qo "../../../$aar" classes.jar AndroidManifest.xml 'res/*' 2>/dev/null || true)
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d $T/classes
  done
  find $T/libres -name '*.xml' -path '*values*' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[a-z|]*" name="(android:[A-Za-z]*)"/>#<attr name="\1"/>#g' {} +
  find $T/libres -name '*.xml' -path '*layout*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
  ls $T/aar > $stamp
fi
args=() pkgs=()
for dir in $T/libres/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages "$extra" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.telvenia.donboscomadagascar
P
