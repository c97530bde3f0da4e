#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AAR and apklib dependencies, makes R and the
# resource apk with aapt, Robolectric's test config, and the localhost certificate that the
# wallet server stand-in serves and the app's JVM trusts.
set -e
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/lib $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for a in $t/deps/*.aar; do
  unzip -qo $a -d $t/lib/$(basename $a .aar)
  unzip -qo $t/lib/$(basename $a .aar)/classes.jar -d $t/classes
done
unzip -qo $t/deps/library.apklib 'src/*' 'res/*' -x '*WebView*' -d $t/lib/pulltorefresh
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res -S $t/lib/appcompat-v7/res -S $t/lib/pulltorefresh/res \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages android.support.v7.appcompat:com.handmark.pulltorefresh.library -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.belvolio
END
rm -f $t/localhost.jks
keytool -genkeypair -keystore $t/localhost.jks -storepass changeit -alias localhost -keyalg RSA \
  -dname CN=localhost -ext SAN=dns:localhost -validity 3650 2>/dev/null
