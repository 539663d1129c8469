#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources).
# 1) unpacks every AAR dependency and explodes its classes.jar (+ libs/*.jar) into
#    target/classes (compile/runtime AARs) or target/test-classes (test-only AARs);
# 2) makes the AARs' res/ readable by aapt v1 (see patch_res);
# 3) runs aapt (v1) over src/main/res + every AAR's res/ (+ src/main/assets): R.java for the manifest
#    package, the extra packages given and every AAR package that has an R.txt,
#    and target/resources.ap_, the resource apk Robolectric loads (binary mode).
# Args: <basedir> <builddir> <extra-packages a:b> <main-aars (':'-separated)> <test-aars>
set -euo pipefail
base=$1 out=$2 pkgs=$3 main_aars=${4:-} test_aars=${5:-}
fw=/usr/share/android-framework-res/framework-res.apk   # Debian: android-framework-res (API 29)
aar_dir=$out/aar
compat=$aar_dir/_compat/res/values

# up to date? (same AAR list, no newer pom/script/manifest/res than the last run)
key="$pkgs|$main_aars|$test_aars"
if [ -f "$aar_dir/.done" ] && [ "$(cat "$aar_dir/.done")" = "$key" ] && [ -f "$out/classes/.aars" ] && [ -f "$out/test-classes/.aars" ] \
   && [ -z "$(find "$base/pom.xml" "$0" "$base/src/main/AndroidManifest.xml" "$base/src/main/res" "$base/src/main/assets" \
                -newer "$aar_dir/.done" -print -quit 2>/dev/null)" ]; then
  exit 0
fi
rm -rf "$aar_dir" "$out/generated-sources/r"
mkdir -p "$aar_dir" "$compat" "$out/classes" "$out/test-classes" "$out/generated-sources/r"

# public framework attrs that aapt can link against
aapt dump resources "$fw" \
  | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\): flags=0x40000000.*/\1/p' \
  | sort -u > "$aar_dir/fw-attrs.txt"
missing=()

explode() { # <aar> <classes dir>
  local d=$aar_dir/$(basename "$1" .aar) j
  [ -d "$d" ] && return 0
  unzip -q -o "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
  done
}

patch_res() { # <res dir>
  local f x
  for f in "$1"/values*/*.xml; do
    [ -f "$f" ] || continue
    # aapt v1 takes no format on a framework attr inside a styleable (aapt2 does)
    sed -i -E 's#<attr format="[^"]*" name="android:#<attr name="android:#g' "$f"
    # aapt v1 knows no <id name=".."/> shorthand (aapt2 does)
    sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$f"
    # framework attrs newer than API 29 (e.g. android:lStar in core >= 1.6): a styleable
    # entry becomes the local attr android_X, so the R field <Styleable>_android_X that
    # library code reads still exists (it reads "unset"); style items using it are dropped
    for x in $(grep -oE 'name="android:[A-Za-z0-9_]+"' "$f" | sed -E 's/name="android:(.*)"/\1/' \
               | sort -u | comm -23 - "$aar_dir/fw-attrs.txt"); do
      sed -i -E "s#<attr name=\"android:$x\"[[:space:]]*/>#<attr name=\"android_$x\"/>#g; /<item name=\"android:$x\"/d" "$f"
      missing+=("$x")
    done
  done
  # aapt v1 wants an id created (@+id) before a layout refers to it with @id (aapt2 doesn't)
  for f in "$1"/layout*/*.xml; do
    [ -f "$f" ] && sed -i 's#"@id/#"@+id/#g' "$f"
  done
  return 0
}

res_args=()
IFS=: read -r -a list <<< "$main_aars"
for aar in "${list[@]}"; do
  [ -n "$aar" ] || continue
  explode "$aar" "$out/classes"
  d=$aar_dir/$(basename "$aar" .aar)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    patch_res "$d/res"
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
  fi
done
IFS=: read -r -a list <<< "$test_aars"
for aar in "${list[@]}"; do
  [ -n "$aar" ] || continue
  explode "$aar" "$out/test-classes"
done

{ echo '<resources>'
  for x in $(printf '%s\n' "${missing[@]}" | sort -u); do echo "  <attr name=\"android_$x\" format=\"float\"/>"; done
  echo '</resources>'; } > "$compat/compat_attrs.xml"

asset_args=()
if [ -d "$base/src/main/assets" ]; then asset_args=(-A "$base/src/main/assets"); fi

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${asset_args[@]}" \
  -S "$base/src/main/res" "${res_args[@]}" -S "$aar_dir/_compat/res" \
  -I "$fw" \
  -J "$out/generated-sources/r" \
  --extra-packages "${pkgs#:}" \
  -F "$out/resources.ap_"
touch "$out/classes/.aars" "$out/test-classes/.aars"
printf '%s' "$key" > "$aar_dir/.done"
