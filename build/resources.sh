#!/usr/bin/env bash
# Unpacks the support libraries' AARs (their classes.jar onto the class path) and runs Debian's
# aapt over the app's and the libraries' resources: R for every package and the resource APK that
# Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
base="$1"
target="$base/target"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar"
res_args=()
packages=()
for scope in compile test; do
	[ -d "$target/aars/$scope" ] || continue
	for aar in "$target"/aars/"$scope"/*.aar; do
		name=$(basename "$aar" .aar)
		dir="$target/aar/$name"
		if [ ! -d "$dir" ]; then
			mkdir -p "$dir"
			unzip -q -o "$aar" -d "$dir"
		fi
		out="$target/classes"
		[ "$scope" = test ] && out="$target/test-classes"
		[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
		if [ "$scope" = compile ]; then
			[ -d "$dir/res" ] && res_args+=(-S "$dir/res")
			package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
			[ -n "$package" ] && packages+=("$package")
		fi
	done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	--extra-packages "$extra" \
	-M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" "${res_args[@]}" \
	-A "$base/src/main/assets" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-F "$target/resources.ap_" \
	-J "$target/generated-sources/r"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
PROPS
