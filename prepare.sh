#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the androidx AARs onto the class path, builds the
# app's resources and the androidx R classes with Debian's aapt, and makes the certificate and
# hosts file that point beltenia.ru at the portal stand-in (stubs/) on this machine.
set -euo pipefail
cd "$(dirname "$0")"
target=target
aars=$target/aars
mkdir -p $target/classes $target/res $target/generated-sources/aapt $target/stubs

for aar in $aars/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "$aars/$name" && unzip -q -o "$aar" -d "$aars/$name"
  # monitor is Robolectric's own; surefire takes its classes.jar as it is.
  [ "$name" = monitor ] || unzip -q -o "$aars/$name/classes.jar" -x 'META-INF/*' -d $target/classes
done

# This aapt is older than the libraries' resources: write their ids the old way and drop lStar.
overlays=()
for name in core swiperefreshlayout work-runtime startup-runtime lifecycle-runtime; do
  rm -rf "$target/res/$name"
  [ -d "$aars/$name/res" ] || continue
  cp -r "$aars/$name/res" "$target/res/$name"
  find "$target/res/$name" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\s*\/>/d' {} +
  overlays+=(-S "$target/res/$name")
done

# specialUse is newer than the framework-res.apk that aapt links against: aapt gets a copy without it.
sed -e 's/android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $target/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $target/AndroidManifest.xml -S src/main/res "${overlays[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages androidx.core:androidx.swiperefreshlayout:androidx.work:androidx.startup:androidx.lifecycle.runtime \
  -F $target/resources.ap_ -J $target/generated-sources/aapt
# The committed R.java holds the app's ids (pinned by res/values/public.xml).
rm -rf $target/generated-sources/aapt/ru

stubs=$target/stubs
echo "127.0.0.1 localhost beltenia.ru" > $stubs/hosts
if [ ! -f $stubs/trust.p12 ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=beltenia.ru \
    -ext SAN=dns:beltenia.ru -keystore $stubs/server.p12 -storetype PKCS12 -storepass stubpass
  keytool -exportcert -alias stub -keystore $stubs/server.p12 -storepass stubpass -file $stubs/stub.cer
  keytool -importcert -noprompt -alias stub -file $stubs/stub.cer -keystore $stubs/trust.p12 \
    -storetype PKCS12 -storepass stubpass
fi
