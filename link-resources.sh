#!/bin/sh
# Run by Maven at generate-sources: unzips each AAR that target/aar holds, puts its classes into
# target/classes and links the app's resources with all AARs' resources through aapt, which writes
# one R class a package and target/resources.ap_ for Robolectric.
set -e
cd target
mkdir -p classes generated-sources/r
res= packages=
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    packages="$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --extra-packages "${packages#:}" -F resources.ap_
# The app's own R is the hand-kept src/main/java/com/example/changeresulation/R.java.
rm generated-sources/r/com/example/changeresulation/R.java
