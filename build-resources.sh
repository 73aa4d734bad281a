#!/usr/bin/env bash
# Faz com o aapt2 do Debian o que o Android Gradle plugin faria: desempacota as AARs (classes em target/classes),
# compila os recursos do app e das AARs, gera os R e o apk de recursos que o Robolectric carrega.
set -euo pipefail
t=target
rm -rf $t/aar $t/flat $t/gen
mkdir -p $t/aar $t/flat $t/gen $t/classes/com/android/tools
res=() pkgs=()
for a in $t/aars/*.aar; do
  n=$(basename "$a" .aar); d=$t/aar/$n
  unzip -qo "$a" -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
    aapt2 compile --dir $d/res -o $t/flat/$n.zip
    res+=(-R $t/flat/$n.zip)
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  fi
done
aapt2 compile --dir src/main/res -o $t/flat/app.zip
aapt2 link --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml "${res[@]}" -R $t/flat/app.zip \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --java $t/gen -o $t/kiosk.apk
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
echo "android_resource_apk=$PWD/$t/kiosk.apk" > $t/classes/com/android/tools/test_config.properties
