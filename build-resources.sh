#!/usr/bin/env bash
# Run by Maven in generate-sources (exec-maven-plugin), after the AARs are copied to target/aar.
# Puts the AndroidX AARs' classes on the class path (test AARs on the test one), compiles the app's
# resources and assets with Debian's aapt into target/resources.ap_, which Robolectric reads through
# test_config.properties, checks that aapt gave R.java's ids, and compiles the libraries' R classes.
set -euo pipefail
t=target
rm -rf $t/aar/unpacked $t/gen
mkdir -p $t/aar/unpacked $t/classes $t/test-classes $t/gen
res=() packages=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
    case $aar in */test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    dir=$t/aar/unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d $out; fi
    done
    [ $out = $t/classes ] || continue
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        # aapt v1 knows no <id name="x"/> tag
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/gen -F $t/resources.ap_
app=$t/gen/com/tortelio/cliente/R.java
for name in $(sed -n 's/.*<public type="[^"]*" name="\([^"]*\)".*/\1/p' src/main/res/values/public.xml | tr . _); do
    id=$(grep -o " $name=0x[0-9a-f]*" $app | cut -d= -f2)
    grep -q " $name = ${id:-none};" src/main/java/com/tortelio/cliente/R.java ||
        { echo "aapt gave $name ${id:-no id}, not R.java's" >&2; exit 1; }
done
rm $app
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
