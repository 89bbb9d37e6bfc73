#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the support library's AAR classes on the class path,
# links the resources with Debian's aapt into R classes and target/resources.ap_, tells
# Robolectric where they are, and makes the test settings of the file host stand-in.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar" "$t/r"
mkdir -p "$t/aar" "$t/r" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
# Sorted by name, so appcompat-v7's resources come before support-compat's.
for aar in "$t"/aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$t/classes"; fi
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"); fi
done
aapt package -f -m -J "$t/r" -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.sollenia.cbsesolutionsclass8maths
EOF
# The file host stand-in (stubs/test) answers for www.dropbox.com on this machine: the JVM resolves
# that name through this hosts file and trusts this key, which the stand-in serves.
echo "127.0.0.1 www.dropbox.com" > "$t/hosts"
rm -f "$t/host.p12"
keytool -genkeypair -alias host -keyalg RSA -validity 30 -dname CN=www.dropbox.com -ext SAN=dns:www.dropbox.com \
    -keystore "$t/host.p12" -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
