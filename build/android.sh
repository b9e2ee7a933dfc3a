#!/usr/bin/env bash
# Called by the pom at generate-sources. Maven puts no AAR on a class path, so this unpacks the AARs
# that maven-dependency-plugin copied to target/aar: their classes go to target/classes (those of
# androidx.test:monitor, which only Robolectric needs, to target/test-classes). One aapt call then
# makes R for the app and every AAR with resources, and the resource apk that Robolectric reads.
set -e
t=target; res=(); pkgs=()
mkdir -p $t/classes $t/test-classes/com/android/tools $t/r
for aar in $t/aar/*.aar; do
  d=${aar%.aar}; rm -rf $d; unzip -qo $aar -d $d
  out=$t/classes; [[ $aar == */monitor-* ]] && out=$t/test-classes
  for jar in $d/classes.jar $d/libs/*.jar; do [ -f $jar ] && unzip -qo $jar -x META-INF/MANIFEST.MF -d $out; done
  if [ -s $d/R.txt ] && [ -d $d/res ]; then
    # aapt (v1) reads neither <id name="X"/> nor the API 31 attribute android:lStar.
    sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g; /<attr name="android:lStar" *\/>/d' $d/res/values*/*.xml
    res+=(-S $d/res); pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2))
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/r -F $t/app.apk
javac -nowarn -d $t/classes $(find $t/r -name R.java)
# Robolectric reads the manifest and the resource apk from here.
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dalladex.appstore\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.apk" > $t/test-classes/com/android/tools/test_config.properties
