#!/bin/bash
# Builds the Android side that Gradle would: puts each AAR's classes on the class path
# (target/classes), makes R for the app and each library package with Debian's aapt, packs the
# resources, and tells Robolectric where they are. Run by Maven in generate-sources.
set -e
FRAMEWORK=$1
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools $T/res
RES_ARGS=() PACKAGES=()
for file in $T/aars/*.aar; do
    name=$(basename "$file" .aar)
    aar=$T/aars/$name
    [ "$aar" -nt "$file" ] || { rm -rf "$aar" && unzip -qo "$file" -d "$aar"; }
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d $T/classes
    for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes; done
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    # androidx.cardview's R is kept in the sources
    [ -n "$package" ] && [ "$package" != androidx.cardview ] && PACKAGES+=("$package")
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        rm -rf "$T/res/$name" && cp -r "$aar/res" "$T/res/$name"
        # aapt v1 reads neither <id name=".."/> nor a format on an android: attribute
        find "$T/res/$name" -name '*.xml' -exec sed -i -E \
            -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
            -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
            -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' {} +
        RES_ARGS+=(-S "$T/res/$name")
    fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${RES_ARGS[@]}" -A src/main/assets -I "$FRAMEWORK" \
    --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" -F $T/app.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.bralelix.pesquisa
PROPS
