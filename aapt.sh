#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class paths, links all resources with Debian's aapt into
# target/pickperfector.ap_ and the libraries' R classes into target/gen, and writes Robolectric's
# test_config.properties. src/main/java/.../R.java stays the app's only R.
set -e
T=target
rm -rf $T/aar $T/gen
mkdir -p $T/aar $T/gen $T/classes $T/test-classes/com/android/tools
RES=''
PKGS=''
for a in $T/aars/*.aar $T/test-aars/*.aar; do
  d=$T/aar/$(basename $a .aar)
  unzip -qo $a -d $d
  out=$T/classes
  case $a in $T/test-aars/*) out=$T/test-classes;; esac
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $out -x 'META-INF/*'; done
  case $a in $T/test-aars/*) continue;; esac
  if [ -d $d/res ]; then
    # aapt 1 does not know the <id name="..."/> shorthand.
    find $d/res -path '*values*' -name '*.xml' -exec sed -i 's|<id name=|<item type="id" name=|g' {} +
    RES="$RES -S $d/res"
  fi
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen --extra-packages ${PKGS#:} \
  -F $T/pickperfector.ap_
rm $T/gen/com/alralia/pickperfector/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.alralia.pickperfector\n' \
  $PWD/src/main/AndroidManifest.xml $PWD/$T/pickperfector.ap_ > $T/test-classes/com/android/tools/test_config.properties
