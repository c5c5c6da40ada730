#!/usr/bin/env bash
# Unpacks the AndroidX/Material AARs that Maven copied to target/aars, puts their classes on the
# class path (target/classes), links their resources with the app's by Debian's aapt (v1), and
# writes the Robolectric resource config and the content server stand-in's hosts file and key.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r" "$target/stub-server"
res=() packages=()
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    [ -d "$dir/res" ] && {
      # aapt v1 does not read these forms: <id name=""/>, @id forward references, android: attrs with formats
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
      find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    }
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
  -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
find "$target/generated-sources/r" -name R.java > "$target/r-sources.txt"
javac -nowarn -d "$target/classes" @"$target/r-sources.txt"
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.sylanix.apps.bengal.history.india
PROPS
# the content server stand-in: its hosts and a self-signed key that the tests' JVM trusts
hosts="cdn.example content.cdn.example promo-cdn.example cdn.books-app.example cdn.bookstore.example blobs.example"
echo "127.0.0.1 localhost $hosts" > "$target/stub-server/hosts"
if [ ! -f "$target/stub-server/keystore.p12" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=cdn.example \
    -ext "SAN=$(for h in $hosts; do printf 'dns:%s,' "$h"; done | sed 's/,$//')" \
    -keystore "$target/stub-server/keystore.p12" -storetype PKCS12 -storepass stubserver -keypass stubserver >/dev/null 2>&1
fi
