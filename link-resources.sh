#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks each AAR that Maven copied to target/aar, puts its classes
# in target/classes and links the app's and the AARs' resources with aapt into R.java (the app's
# package and each AAR's) and the resource APK that Robolectric loads.
set -e
t=$PWD/target
mkdir -p "$t/classes" "$t/generated-sources/r"
res=(-S src/main/res)
packages=com.example.myapplication16
for aar in "$t"/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && mkdir "$d" && (cd "$d" && jar xf "$aar")
    [ -f "$d/classes.jar" ] && (cd "$t/classes" && jar xf "$d/classes.jar")
    if [ -d "$d/res" ]; then
        # aapt 1 reads <id name="x"/> in values files only as an item
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$d/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I "$t/android-all-14.jar" -J "$t/generated-sources/r" --extra-packages "$packages" -F "$t/resources.ap_"
