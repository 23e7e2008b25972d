#!/usr/bin/env bash
# Run by Maven (generate-sources) once the androidx set is copied to target/androidx and the tests'
# set to target/androidx-test: puts their classes into target/classes and target/test-classes,
# makes R with Debian's aapt over the app's res and the AARs' res, and tells Robolectric where the
# resources and the manifest are.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar" && mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=() packages=()
for f in "$t"/androidx/*.jar; do unzip -qo "$f" -d "$t/classes"; done
for f in "$t"/androidx/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"; done
  if [ -n "$(find "$d/res" -name '*.*' 2>/dev/null)" ]; then
    # aapt v1 takes no <id name="x"/> and no android:lStar (API 31; the framework-res is API 29).
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
# The test artifacts' classes go to target/test-classes; none of their resources are used.
for f in "$t"/androidx-test/*; do
  if [[ $f == *.aar ]]; then unzip -qo "$f" classes.jar -d "$t/aar/test" && f=$t/aar/test/classes.jar; fi
  unzip -qo "$f" -d "$t/test-classes"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ru.dorreren.gradientpuzzle
EOF
