#!/usr/bin/env bash
# Links the app's resources with those of every AAR in target/aar using Debian's aapt (v1):
# writes R.java for nu.taltatia.bar and an R for each library package, the resource apk, and the
# test_config.properties that Robolectric reads. Also puts the AARs' classes into target/classes.
# Usage: build/resources.sh FRAMEWORK_RES_APK (run from the project folder, after the AARs are copied)
set -euo pipefail
framework=$1
app=nu.taltatia.bar
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r" "$t/res-ids"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/res-ids/values"

res_args=(-S src/main/res -S "$t/res-ids")
packages=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar-x/$name"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects <id name=".."/> and a format on android: attributes inside styleables.
    find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
      -e 's#<attr (format="[^"]*" )(name="android:[^"]+")#<attr \2#g' \
      -e 's#<attr (name="android:[^"]+") format="[^"]*"#<attr \1#g'
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && [ "$pkg" != "$app" ] && packages+=("$pkg")
done

# aapt v1 also rejects a layout that names @id/x before the @+id/x that makes it: declare them all.
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_.]+' src/main/res "$t"/aar-x/*/res 2>/dev/null \
    | sed -E 's#@\+?id/##' | sort -u | sed -E 's#.*#    <item type="id" name="&"/>#'
  echo '</resources>'
} > "$t/res-ids/values/ids.xml"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" "${res_args[@]}" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

# The library R classes: empty subclasses of the app R's types, so the JVM finds the fields there.
rjava="$t/generated-sources/r/${app//.//}/R.java"
sed -i 's/public static final class/public static class/' "$rjava"
types=$(sed -n 's/^ *public static class \([a-z_]*\) {.*/\1/p' "$rjava")
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
  out="$t/generated-sources/r/${pkg//.//}"
  mkdir -p "$out"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for type in $types; do echo "    public static class $type extends $app.R.$type {}"; done
    echo "}"
  } > "$out/R.java"
done

mkdir -p "$t/classes/com/android/tools"
cat > "$t/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=$app
EOF
