#!/usr/bin/env bash
# Build step that Maven lacks for Android: unpacks each AAR that maven-dependency-plugin copied
# (classes into the class path, resources for aapt), makes R with Debian's aapt, and makes the
# Facebook web stand-in's TLS key and the trust store the tests' JVM is given.
# Usage (from pom.xml): bash tools/android-build.sh <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
target=target
res_dirs=(-S src/main/res)
packages=()

unpack() { # $1: folder of copied AARs, $2: class output folder
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        if [ ! -d "$dir" ]; then
            unzip -qo "$aar" -d "$dir"
            # aapt v1 rejects <id name="x"/>, which some AARs' values use.
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} + 2>/dev/null || true
        fi
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qqo "$jar" -x 'module-info.class' 'META-INF/versions/*' -d "$2" > /dev/null
        done
        [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    done
}
unpack $target/aar/main $target/classes
unpack $target/aar/test $target/test-classes

mkdir -p $target/generated-sources/aapt
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -J $target/generated-sources/aapt -F $target/resources.ap_ --extra-packages "$extra" "${res_dirs[@]}"

# The stand-in's key: made here, committed nowhere.
keys=$target/facebook-web
if [ ! -f $keys/trust.p12 ]; then
    mkdir -p $keys
    keytool -genkeypair -alias facebook -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
        -keystore $keys/key.p12 -storepass changeit -dname CN=facebook.com \
        -ext SAN=dns:facebook.com,dns:touch.facebook.com,dns:www.facebook.com,dns:web.facebook.com
    keytool -exportcert -alias facebook -keystore $keys/key.p12 -storepass changeit -file $keys/cert.der
    keytool -importcert -noprompt -alias facebook -file $keys/cert.der -storetype PKCS12 \
        -keystore $keys/trust.p12 -storepass changeit
fi
