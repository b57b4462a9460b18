#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources). Maven copies the AARs into target/aar/{main,test} but puts
# none on a class path: this unpacks their classes into target/classes (test-only ones into
# target/test-classes) and has Debian's aapt make R.java for the app and every library package, and the
# resources APK that Robolectric loads (see src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
t=target x=target/aar-x
rm -rf $x && mkdir -p $x $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
for aar in $t/aar/main/*.aar; do
  d=$x/$(basename "$aar" .aar)
  unzip -qqo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qqo "$j" -d $t/classes -x 'META-INF/*' 2>/dev/null
  done
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  # The old support library's res/ clashes with androidx's: its classes and packages stay, its res/ not.
  case "$aar" in */com.android.support.*) continue ;; esac
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
for aar in $t/aar/test/*.aar; do
  [ -e "$t/aar/main/$(basename "$aar")" ] && continue
  unzip -p "$aar" classes.jar > $x/test.jar && unzip -qqo $x/test.jar -d $t/test-classes -x 'META-INF/*' 2>/dev/null
done
# Forms of newer resource compilers that aapt 1 rejects.
find $x -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
find $x -path '*/res/layout*' -name '*.xml' -exec sed -i 's/="@id\//="@+id\//g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
