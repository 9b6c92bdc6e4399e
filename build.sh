#!/bin/sh
# Capacitor (npm), AAR (Maven) et ressources liées par aapt, puis les tests
set -e
T=$PWD/target C=target/package/capacitor/src/main
mkdir -p $T/aar $T/classes/com/android/tools $T/assets
[ -d $C ] || (cd $T && npm pack -q @capacitor/android@6.2.1 && tar xzf capacitor-android-6.2.1.tgz)
mvn -q dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory=$T/aar
P=com.getcapacitor.android S="-S $C/res"
for a in $T/aar/*.aar; do
	d=${a%.aar}
	unzip -qo $a -d $d
	unzip -qo $d/classes.jar -d $T/classes
	[ -d $d/res ] && S="$S -S $d/res" && P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# aapt 1 ne lit ni <id name=...> ni l'attribut android:lStar
sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/;s/name="android:lStar"/format="float" name="android_lStar"/' $T/aar/*/res/values/values.xml
cp -r src/main/assets/. $C/assets/. $T/assets
aapt package -fm --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk $S -A $T/assets -J $C/java --extra-packages $P -F $T/res.apk
printf "android_merged_manifest=$PWD/src/main/AndroidManifest.xml\nandroid_resource_apk=$T/res.apk" > $T/classes/com/android/tools/test_config.properties
mvn -B test "$@"
