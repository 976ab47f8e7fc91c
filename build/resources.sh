#!/usr/bin/env bash
# Puts the androidx AARs' classes on the classpath and compiles the app's and the AARs' resources
# with Debian's aapt into target/norraro.ap_, the library R classes into target/generated-sources/r.
set -euo pipefail
cd target
res=(-S ../src/main/res)
packages=()
for kind in main test; do
  out=classes; [ $kind = test ] && out=test-classes
  mkdir -p $out
  for file in aar/$kind/*; do
    name=$(basename "$file")
    if [[ $name == *.jar ]]; then unzip -qo "$file" -d $out; continue; fi
    dir=aar/x/${name%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$file" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    [ $kind = main ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ]; then
      # aapt v1 knows neither the <id name=""/> shorthand nor android:lStar (framework-res is API 29).
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res+=(-S "$dir/res")
    fi
  done
done
rm -rf generated-sources/r && mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F norraro.ap_
# The committed R.java keeps the app's own ids (pinned by res/values/public.xml).
rm generated-sources/r/de/norraro/app/R.java
