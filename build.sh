#!/usr/bin/env bash
# Called by Maven (antrun, generate-sources) with the target folder: puts the support libraries'
# classes on the class path, makes R and the resource apk with aapt, builds the native stand-ins
# with gcc and writes the files the tests and the start read.
set -euo pipefail
T=$1
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/native"

# The AARs' classes: androidx.test's are the tests' own, the rest is the app's.
res=(-S src/main/res)
packages=()
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}/
  unzip -qo "$aar" -d "$d"
  case "$(basename "$d")" in androidx.test.*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
  for jar in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ "$out" = "$T/classes" ] || continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$T/generated-sources/r" -F "$T/app.apk"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.apk
android_custom_package=com.ixveto.vpn2share
EOF

# libgojni and the tun2socks and udpgw executables, where nativeLibraryDir points in runs.
JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -O2 -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" -o "$T/native/libgojni.so" \
  stubs/native/gojni.c -lpthread
rm -f "$T/native/libtun2socks.so" "$T/native/libudp.so"
gcc -O2 -o "$T/native/libtun2socks.so" stubs/native/standin.c
cp "$T/native/libtun2socks.so" "$T/native/libudp.so"

# The update server's certificate, which runs and tests trust.
[ -f "$T/updates.jks" ] || keytool -genkeypair -keystore "$T/updates.jks" -storetype JKS \
  -storepass changeit -keypass changeit -alias updates -keyalg RSA -validity 3650 \
  -dname CN=updates.example -ext SAN=dns:updates.example
printf '127.0.0.1 localhost example.com updates.example\n' > "$T/hosts"
