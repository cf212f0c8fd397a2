#!/bin/bash
# Android part of the Maven build (called by pom.xml in generate-sources, from the project root):
# jetifies the pre-androidx AARs, unpacks every AAR (classes onto the class paths, res for aapt),
# runs Debian's aapt over src/main/res and the libraries' res (R classes for every package whose code
# uses R, and the resource package) and writes Robolectric's test_config.properties.
set -euo pipefail
JETIFIER_CP="$1"
T=target
mkdir -p $T/aar/unpacked $T/classes $T/test-classes $T/generated-sources/r $T/r-txt \
  $T/test-classes/com/android/tools

if [ ! -f $T/aar/jetified.stamp ]; then
  java -cp "$JETIFIER_CP" build/Jetify.java $T/aar/support $T/aar/main
  touch $T/aar/jetified.stamp
fi

unpack() { # $1 aar, $2 classes dir
  local name dir
  name=$(basename "$1" .aar)
  dir=$T/aar/unpacked/$name
  [ "$dir.stamp" -nt "$1" ] && return 0 # a newer AAR (changed version) is unpacked again
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF'
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/MANIFEST.MF'; done
  if [ -d "$dir/res" ]; then # syntax that aapt v1 can't read
    find "$dir/res" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
      s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
      s/(<attr[^>]*name="android:[^"]*")\s+format="[^"]*"/$1/g;
      s/(<attr[^>]*)\s+format="[^"]*"(\s+name="android:[^"]*")/$1$2/g;
      s/="\@id\//="\@+id\//g;
      s/(<declare-styleable.*?<\/declare-styleable>)/my $s=$1; $s =~ s{name="android:lStar"}{name="android_lStar"}g; $s/gse;
      s/\s*android:lStar="[^"]*"//g;
      s/\s*<item name="android:lStar">[^<]*<\/item>//g;'
  fi
  touch "$dir.stamp"
}
# classes of our own sources are compiled afresh each build (no stale class hides a file that left the build)
rm -rf $T/classes/com/zenvozo $T/classes/com/landelin $T/classes/com/sothree $T/classes/ru/rustore
for a in $T/aar/main/*.aar; do unpack "$a" $T/classes; done
for a in $T/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" $T/test-classes
done

# library packages and res folders; android:lStar (API 31) renamed above needs its app attr
mkdir -p $T/aar/extra-res/values
echo '<resources><attr name="android_lStar" format="float"/></resources>' > $T/aar/extra-res/values/lstar.xml
LIB_PKGS=(); LIB_RES=(-S $T/aar/extra-res)
for a in $T/aar/main/*.aar; do
  dir=$T/aar/unpacked/$(basename "$a" .aar)
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then LIB_RES+=(-S "$dir/res"); fi
  LIB_PKGS+=("$pkg")
done

# app packages whose code reaches an R class without its own R.java
APP_PKG=$(grep -o 'package="[^"]*"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)
APP_PKGS=$( { grep -rlE '(^|[^.A-Za-z_])R\.[a-z]+\.' --include=*.kt --include=*.java src/main/java stubs 2>/dev/null \
                | xargs -r grep -hE '^package ' | sed -E 's/^package +([A-Za-z0-9_.]+).*/\1/';
              grep -rhoE '^import +[A-Za-z0-9_.]+\.R( |;|$)' --include=*.kt --include=*.java src/main/java stubs 2>/dev/null \
                | sed -E 's/^import +//; s/\.R[ ;]*$//';
              grep -rhoE '(^|[^A-Za-z0-9_.])([a-z][a-z0-9_]*\.)+R\.[a-z]+\.' --include=*.kt --include=*.java src/main/java stubs 2>/dev/null \
                | sed -E 's/^[^a-z]*//; s/\.R\.[a-z]+\.$//'; } \
            | sort -u | grep -vxE "android|com\.zenvozo|androidx\.lifecycle\.runtime|$APP_PKG" || true)
ALL_PKGS=$(printf '%s\n' "${LIB_PKGS[@]}" $APP_PKGS | grep -vxE "com\.zenvozo|androidx\.lifecycle\.runtime|$APP_PKG" | sort -u | paste -sd: -)

ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${LIB_RES[@]}" "${ASSETS[@]}" --extra-packages "$ALL_PKGS" \
  -J $T/generated-sources/r --output-text-symbols $T/r-txt -F $T/resources.ap_
# the first commit holds these two R classes itself
rm -f $T/generated-sources/r/com/zenvozo/R.java $T/generated-sources/r/androidx/lifecycle/runtime/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$APP_PKG
PROPS
