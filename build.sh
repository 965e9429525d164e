#!/bin/bash
# Run by pom.xml: unpacks the libraries (Maven puts no AAR on a class path), runs aapt, builds stubs/.
set -e
T=target S= P=; mkdir -p $T/{classes,aar,native,gen}
for c in org.jetbrains.kotlinx:kotlinx-coroutines-{core-jvm,android}:1.8.1:jar androidx.collection:collection-jvm:1.4.4:jar \
  androidx.lifecycle:lifecycle-common-jvm:2.8.7:jar androidx.arch.core:core-common:2.2.0:jar \
  androidx.core:core{,-ktx}:1.13.1 androidx.test:monitor:1.7.2 \
  androidx.activity:activity{,-compose}:1.9.3 androidx.savedstate:savedstate:1.2.1 androidx.arch.core:core-runtime:2.2.0 \
  androidx.lifecycle:lifecycle-{runtime-android,viewmodel-android,viewmodel-savedstate,runtime-compose-android}:2.8.7 \
  androidx.compose.runtime:runtime{,-saveable}-android:1.7.5 androidx.compose.ui:ui{,-geometry,-graphics,-text,-unit,-util}-android:1.7.5 \
  androidx.compose.foundation:foundation{,-layout}-android:1.7.5 androidx.compose.animation:animation{,-core}-android:1.7.5 \
  androidx.compose.material3:material3-android:1.3.1 androidx.compose.material:material-ripple-android:1.7.5 \
  androidx.customview:customview-poolingcontainer:1.0.0 androidx.emoji2:emoji2:1.3.0; do
  IFS=: read g a v t x <<< "$c:aar"; f=$M2/${g//.//}/$a/$v/$a-$v.$t; d=$T/aar/$a
  [ -f $f ] || mvn -q -Dmaven.repo.local=$M2 dependency:get -Dartifact=$g:$a:$v:$t -Dtransitive=false
  if [ $t = jar ]; then unzip -qo $f -d $T/classes; continue; fi
  unzip -qo $f -d $d; unzip -qo $d/classes.jar -d $T/classes
  [ -d $d/res/values ] || continue
  # Debian's aapt knows neither <id> nor android:lStar (API 31).
  sed -i -e 's/<id /<item type="id" /' -e '/android:lStar/d' $d/res/values/*.xml
  S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $S -F $T/app.apk -J $T/gen --extra-packages ${P#:}
rm -r $T/gen/com # the hand-written R.java stays the app's R
$JDK/bin/javac -d $T/classes $(find $T/gen -name R.java)
gcc -shared -fPIC -o $T/native/libxray.so stubs/xray.c
gcc -shared -fPIC -I$JDK/include -I$JDK/include/linux -o $T/native/librichtervpn.so stubs/richtervpn.c \
  -L$T/native -lxray -Wl,-rpath,'$ORIGIN'
