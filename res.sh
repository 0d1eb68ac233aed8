#!/usr/bin/env bash
# Maven 이 못 하는 안드로이드 빌드 몫: AAR 풀기, 그 클래스를 class path 에, aapt 로 R 과 resources.ap_ 만들기.
# pom.xml 의 generate-sources 단계에서 불린다.
set -e
t=target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/shim/res/values
S=(-S src/main/res) P=()
for a in $t/aar/*/*.aar; do
  x=$t/x/$(basename "$a" .aar)
  [ "$a" = "${a#$t/aar/test/}" ] && out=$t/classes || out=$t/test-classes
  rm -rf "$x" && unzip -q -o "$a" -d "$x"
  for j in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/*' -d $out
  done
  if [ -d "$x/res" ]; then
    # aapt v1 은 <id name="x"/> 를 못 읽는다
    find "$x/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"( */)?>#<item type="id" name="\1"/>#g' {} +
    S+=(-S "$x/res")
  fi
  [ -s "$x/R.txt" ] && P+=($(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | cut -d'"' -f2))
done
# Debian 의 framework-res 에 없는 android:lStar (API 31) 만 채우는 빌드용 조각
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $t/shim/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $t/shim/res/values/attrs.xml
aapt package -f -x -M $t/shim/AndroidManifest.xml -S $t/shim/res -I $fw -F $t/framework-shim.apk
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I $fw -I $t/framework-shim.apk \
  "${S[@]}" -J $t/generated-sources/r --custom-package androidx.core \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.dalvario.filevault
EOF
