# Run by Maven before compiling (arguments: the JDK's folder): unpacks the AARs' classes, compiles
# their resources with the app's into R and the resource apk that Robolectric reads, and builds the
# audio sign-in engine's stand-in into target/lib.
set -e
jdk=$1 t=$PWD/target
mkdir -p $t/classes $t/r $t/lib $t/test-classes/com/android/tools
res=(-S src/main/res) pkgs=
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  mkdir -p $d && (cd $d && jar xf $aar)
  (cd $t/classes && jar xf $d/classes.jar)
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  [ -d $d/res ] && res+=(-S $d/res)
done
sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' $t/aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages ${pkgs#:} -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/resources.apk
$jdk/bin/javac -nowarn -d $t/classes $(find $t/r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' $t/resources.apk \
  $PWD/src/main/AndroidManifest.xml com.rentevex.desibox.standalone > $t/test-classes/com/android/tools/test_config.properties
gcc -shared -fPIC -I$jdk/include -I$jdk/include/linux stubs/audio-plugin.c -o $t/lib/libaudio-plugin.so
