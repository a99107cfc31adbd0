#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs that copy-dependencies left in
# target/aars, compiles the mongod stand-in into the assets folder that InstallBinary picks for this
# JVM's os.arch ($1), and runs aapt to make R and the resource apk that Robolectric reads.
set -euo pipefail
arch="$1"
t=target
rm -rf "$t/aar" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/assets" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

res=() packages=()
for scope in main test; do
  classes="$t/classes"; [ "$scope" = test ] && classes="$t/test-classes"
  for aar in "$t/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$t/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$classes" > /dev/null 2>&1
    done
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ "$scope" = main ] && [ -s "$dir/R.txt" ] && packages+=("$package")
    # androidx res repeat the support library's names, which aapt refuses.
    [ "$scope" = main ] && [ -d "$dir/res" ] && [[ "$package" != androidx.* ]] && res+=(-S "$dir/res")
  done
done

# The asset folder, as InstallBinary.installBinary maps os.arch onto it.
case "$arch" in
  i686*|x86*) folder=i686 ;;
  arm*|aarch64*) folder=arm ;;
  *) folder="$arch" ;;
esac
mkdir -p "$t/assets/$folder"
gcc -O2 -o "$t/assets/$folder/mongod" stubs/mongod.c
cp stubs/libc++_shared.so "$t/assets/$folder/"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A "$t/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=io.tempage.dorymongo
PROPERTIES
