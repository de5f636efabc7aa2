#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes on the class paths and links the app's resources with theirs through
# Debian's aapt into target/resources.ap_, the resource APK that Robolectric reads. It writes the
# libraries' R classes to target/generated-sources/aapt; the app's R.java is committed, not generated.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] ||
    { echo "aapt and $framework are needed: apt-get install aapt android-framework-res" >&2; exit 1; }

rm -rf "$out/aar-unpacked" "$out/generated-sources/aapt"
mkdir -p "$out/aar-unpacked" "$out/generated-sources/aapt" "$out/classes" "$out/test-classes"
res_args=(-S src/main/res)
packages=()
for aar in "$out"/aar/*/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar-unpacked/$name"
    unzip -q -o "$aar" -d "$dir"
    case "$aar" in */test/*) classes="$out/test-classes" ;; *) classes="$out/classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ "$classes" = "$out/classes" ] && [ -d "$dir/res" ] || continue
    # aapt v1 takes ids in values only as <item type="id" .../>.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

extra=$(printf '%s\n' "${packages[@]:1}" | sort -u | paste -sd: -)
aapt package -f --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework" \
    -F "$out/resources.ap_" -m -J "$out/generated-sources/aapt" \
    --custom-package "${packages[0]}" --extra-packages "$extra"
