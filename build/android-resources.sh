#!/bin/sh
# Run by the pom in generate-sources, after the AARs are copied to target/aar: puts each AAR's classes
# into target/classes and makes R (the app's and each AAR's) with Debian's aapt.
set -e
T=target
rm -rf $T/aar-x $T/r && mkdir -p $T/aar-x $T/r $T/classes
res= pkgs=
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename $aar .aar)
  unzip -qo $aar -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $T/classes
  [ ! -d $d/res ] || res="$res -S $d/res"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n 1)
  pkgs="$pkgs${pkgs:+:}$pkg"
done
# aapt knows no <id name=...> tag; API 29's framework has no android:lStar.
find $T/aar-x -path '*/res/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/; /<attr name="android:lStar"/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" -J $T/r -F $T/resources.apk
# androidx.core still reads ColorStateListItem_android_lStar: the same index as ColorStateListItem_lStar.
sed -i 's/^\( *public static final int ColorStateListItem_\)\(lStar = [0-9]*;\)$/&\n\1android_\2/' $T/r/androidx/core/R.java
javac -nowarn -d $T/classes $(find $T/r -name R.java)
