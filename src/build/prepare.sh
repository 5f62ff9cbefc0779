#!/bin/bash
# The Android and native build steps that Maven has no plugin for; the pom runs this before
# compiling, with java.home as $1. Unpacks the AARs that target/aars.txt lists (classes into
# target/classes, those of the test runner's AARs into target/monitor), makes R.java and
# target/app.apk from the resources with aapt, and builds native-lib with gcc.
set -e
cd "$(dirname "$0")/../.."
t=target
mkdir -p $t/classes $t/monitor $t/aar $t/r $t/native
res=(-S src/main/res)
packages=()
for aar in $(tr ':' ' ' < $t/aars.txt); do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  case $name in
    monitor-*|espresso-*) classes=$t/monitor ;;
    *) classes=$t/classes ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $classes
  if [ -d "$dir/res" ]; then
    # aapt v1 reads no <id name="x"/>, which AAPT2 writes
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1))
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -J $t/r -F $t/app.apk --extra-packages "$(IFS=:; echo "${packages[*]}")"
gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" src/main/c/native-lib.c -o $t/native/libnative-lib.so
