#!/bin/bash
# Run by Maven at generate-sources (see pom.xml): unpacks each target/aar/*.aar, puts its classes.jar
# into target/classes (androidx.test ones into target/test-classes), then aapt makes target/r (R.java)
# and target/resources.ap_ from src/main/res and the AARs' res. Work whose inputs are unchanged is skipped.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-x" src/main/assets

res=()
pkgs=()
for aar in "$T"/aar/*.aar; do
	name=$(basename "$aar" .aar)
	dir="$T/aar-x/$name"
	if [ ! -f "$dir.stamp" ] || [ "$aar" -nt "$dir.stamp" ]; then
		rm -rf "$dir"
		mkdir -p "$dir"
		unzip -q -o "$aar" -d "$dir"
		touch "$dir.stamp"
	fi
	out="$T/classes"
	test=false
	case "$name" in androidx.test.*) out="$T/test-classes"; test=true ;; esac
	stamp="$out/.aar-$name.stamp"
	if [ -f "$dir/classes.jar" ] && { [ ! -f "$stamp" ] || [ "$dir.stamp" -nt "$stamp" ]; }; then
		unzip -q -o "$dir/classes.jar" -d "$out"
		touch "$stamp"
	fi
	$test && continue
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res+=(-S "$dir/res")
	fi
	pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
	[ -n "$pkg" ] && pkgs+=("$pkg")
done

# aapt again only when an input is newer than its last output
ap="$T/resources.ap_"
if [ -f "$ap" ] && [ -d "$T/r" ] \
	&& [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml "$T/aar-x" "$0" -newer "$ap" -print -quit)" ]; then
	echo "aapt: resources unchanged"
	exit 0
fi
rm -rf "$T/r" "$ap"
mkdir -p "$T/r"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
	-M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
	-I "$FRAMEWORK" -J "$T/r" -F "$ap" --extra-packages "$extra"
echo "aapt: wrote $T/r and $ap"
