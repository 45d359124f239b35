#!/bin/sh
# Puts the AARs of aars.txt on the class path (target/classes) and builds the merged resources with aapt.
set -e
T=target; A=$T/aar; mkdir -p $A $T/gen $T/classes
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
  sed 's/\(.*\):\(.*\):\(.*\)/<dependency><groupId>\1<\/groupId><artifactId>\2<\/artifactId><version>\3<\/version><type>aar<\/type><exclusions><exclusion><groupId>*<\/groupId><artifactId>*<\/artifactId><\/exclusion><\/exclusions><\/dependency>/' aars.txt
  echo '</dependencies></project>'; } > $T/aars.pom
mvn -q -B -f $T/aars.pom dependency:copy-dependencies -DoutputDirectory=aar -Dmdep.prependGroupId=true
S=""; P=""
for f in $A/*.aar; do
  d=${f%.aar}; rm -rf $d; unzip -qo $f -d $d
  unzip -qo $d/classes.jar -d $T/classes
  for j in $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
  if [ -d $d/res ]; then
    find $d/res -name '*.xml' -path '*values*' | xargs -r sed -i -e 's/<id name=/<item type="id" name=/' -e '/name="android:lStar"/d'
    S="$S -S $d/res"
  fi
  [ -s $d/R.txt ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay --extra-packages ${P#:} -M src/main/AndroidManifest.xml -S src/main/res $S \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/res.ap_
find $T/gen -name R.java ! -path '*norrevik*' | xargs javac -nowarn -d $T/classes
