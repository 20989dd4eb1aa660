#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs to
# target/aar/{main,test}/*.aar.  It
#   1. unpacks every AAR into target/aar/<scope>/<name>/,
#   2. puts its classes.jar and libs/*.jar contents into target/classes (main) or target/test-classes (test),
#      where Maven's compile and test class paths see them,
#   3. runs Debian's aapt over src/main/res plus every AAR's res/ (after rewriting what aapt v1 rejects):
#      R.java for the app package, target/R.txt, and target/app.ap_ (resources.arsc, compiled XML, binary
#      manifest, assets) for Robolectric,
#   4. writes an R.java for each AAR package from the library's R.txt and the app's values.
# Usage: android-aars.sh <basedir> <build-dir> <classes-dir> <test-classes-dir> <local-repository>
set -euo pipefail
basedir=$1 build=$2 classes=$3 testclasses=$4 repo=${5:-$HOME/.m2/repository}; repo=${repo%/}
aapt=${AAPT:-aapt}
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
gen=$build/generated-sources/r
apk=$build/app.ap_

command -v "$aapt" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install -y android-framework-res" >&2; exit 1; }

extract() { # zip dest
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

# the framework's API level (Debian's framework-res.apk: 29) and the attrs it defines, for aapt1_compat
framework_api=${ANDROID_FRAMEWORK_API:-29}
known_attrs=$build/aar/framework-attrs.txt
mkdir -p "$build/aar"
if [ "$(cat "$build/aar/framework" 2>/dev/null)" != "$framework $framework_api" ]; then
  # another framework: the unpacked AARs were rewritten for the old one, unpack them again
  rm -rf "$known_attrs" "$build"/aar/main/*/ "$build"/aar/test/*/
  echo "$framework $framework_api" > "$build/aar/framework"
fi
[ -s "$known_attrs" ] || "$aapt" dump resources "$framework" 2>/dev/null \
  | grep -oE 'android:attr/[A-Za-z0-9_]+' | sed 's#android:attr/##' | sort -u > "$known_attrs"

# AAR resources are written for aapt2 and a newer framework; rewrite what Debian's aapt (v1) rejects.
aapt1_compat() {
  local res=$1 d v a
  # folders for API levels above the framework's (values-v31, color-v31, ...) may use attrs and colors
  # it lacks: drop them (on such devices the lower-level resources are used instead)
  for d in "$res"/*-v[0-9]*; do
    v=${d##*-v}
    if [[ $v =~ ^[0-9]+$ ]] && (( v > framework_api )); then rm -rf "$d"; fi
  done
  # <attr name="android:lStar"/> in a declare-styleable, where the framework has no such attr:
  # declare a local attr android_lStar instead, so that R.styleable.X_android_lStar still exists
  for a in $(grep -rhoE '<attr name="android:[A-Za-z0-9_]+"' "$res"/values* 2>/dev/null \
             | sed -E 's/.*android:([^"]+)"/\1/' | sort -u | comm -23 - "$known_attrs"); do
    find "$res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      "s#<attr name=\"android:$a\"[^/>]*#<attr name=\"android_$a\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"#g" {} +
  done
  # <id name="x"/>  ->  <item type="id" name="x"/>
  # <attr format="float" name="android:alpha"/> in a declare-styleable: aapt1 refuses a format on android: attrs
  # <dimen name="x">30%</dimen>: aapt1 allows a fraction only as <item type="dimen" format="fraction">
  find "$res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]+)">([0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
  # <macro name="m">value</macro> (aapt2 only): replace every @macro/m by its value, drop the macros
  local macros
  macros=$(find "$res" -path '*/values*' -name '*.xml' -exec grep -ho '<macro name="[^"]*">[^<]*</macro>' {} + || true)
  if [ -n "$macros" ]; then
    printf '%s\n' "$macros" | sed -E 's#<macro name="([^"]*)">([^<]*)</macro>#s|@macro/\1\\b|\2|g#' > "$res/../macros.sed"
    find "$res" -name '*.xml' -exec sed -i -E -f "$res/../macros.sed" -e 's#<macro name="[^"]*">[^<]*</macro>##g' {} +
  fi
  # a layout may reference @id/x before the view that declares @+id/x: aapt1 needs @+id/ there
  find "$res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
}

for scope in main test; do
  out=$classes; [ "$scope" = test ] && out=$testclasses
  mkdir -p "$out"
  for aar in "$build/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; extract "$aar" "$dir"
      [ -d "$dir/res" ] && aapt1_compat "$dir/res"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && extract "$jar" "$out"
    done
  done
  rm -rf "$out/module-info.class" "$out/META-INF/versions"
done

res_args=(-S "$basedir/src/main/res")
asset_args=()
[ -d "$basedir/src/main/assets" ] && asset_args+=(-A "$basedir/src/main/assets")
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$basedir/src/main/AndroidManifest.xml" | head -n1)
lib_dirs=()
# main.order (dependency:build-classpath) lists the AARs in resolution order as local-repository paths
# <repo>/<group as dirs>/<artifact>/<version>/<file>; copy-dependencies named them <group>.<artifact>-<version>.aar
ordered=()
if [ -s "$build/aar/main.order" ]; then
  while IFS= read -r path; do
    rel=${path#"$repo"/}; ver_dir=${rel%/*}; art_dir=${ver_dir%/*}; group_dir=${art_dir%/*}
    name="${group_dir//\//.}.${art_dir##*/}-${ver_dir##*/}"
    [ -d "$build/aar/main/$name" ] && ordered+=("$build/aar/main/$name")
  done < <(tr ':' '\n' < "$build/aar/main.order")
fi
for dir in "$build/aar/main"/*/; do   # any the order file missed, alphabetically
  dir=${dir%/}
  [[ " ${ordered[*]} " == *" $dir "* ]] || ordered+=("$dir")
done
for dir in "${ordered[@]}"; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  [ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
  if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then lib_dirs+=("$dir"); fi
done

rm -rf "$gen" && mkdir -p "$gen"
rm -f "$apk"
log=$build/aar/aapt.log
if ! "$aapt" package -f --auto-add-overlay --no-version-vectors \
  -M "$basedir/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${res_args[@]}" "${asset_args[@]}" \
  -m -J "$gen" --output-text-symbols "$build" \
  -F "$apk" > "$log" 2>&1; then
  grep -v 'libpng warning' "$log" >&2
  exit 1
fi
{ echo "aapt: $((${#res_args[@]} / 2)) res folders -> $apk, $gen"
  printf '  -S %s\n' "${res_args[@]}" | grep -v '^  -S -S$'; } >> "$log"

# R classes of the AAR packages, which their classes.jar read at run time (the AARs ship without them).
# As the Android Gradle plugin does, each holds only the symbols of the library's R.txt, with the app's
# values from target/R.txt. (aapt's --extra-packages would copy all ~6600 symbols into every package:
# 87 MB of R.java for 39 packages, 10 s of javac.)
declare -A pkg_syms=()   # package -> the R.txt files of its AARs (a KMP root and its -android variant share one)
for dir in "${lib_dirs[@]}"; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] || continue
  syms=$dir/R.txt; [ -f "$syms" ] || syms=$build/R.txt
  pkg_syms[$pkg]+="$syms"$'\n'
done
for pkg in "${!pkg_syms[@]}"; do
  out=$gen/${pkg//.//}/R.java
  mkdir -p "${out%/*}"
  mapfile -t files < <(printf '%s' "${pkg_syms[$pkg]}")
  lib=$(printf '%s\n' "${files[@]}" | sed 's#/R.txt$##; s#.*/##' | paste -sd, -)
  awk -v pkg="$pkg" -v lib="$lib" '
    FNR == NR { key = $2 " " $3; def[key] = $0; next }
    { key = $2 " " $3
      if (key in seen) next; seen[key] = 1
      if (!(key in def)) { missing++; next }
      n = split(def[key], f, " "); type = f[2]; name = f[3]
      if (!(type in body)) order[++types] = type
      if (f[1] == "int[]") {
        v = def[key]; sub(/^[^{]*\{ */, "", v); sub(/ *\}.*$/, "", v)
        body[type] = body[type] "    public static final int[] " name " = { " v " };\n"
      } else body[type] = body[type] "    public static final int " name " = " f[4] ";\n"
    }
    END {
      print "package " pkg ";\n\n/** Generated by android-aars.sh from the R.txt of " lib ". */\npublic final class R {"
      for (i = 1; i <= types; i++) print "  public static final class " order[i] " {\n" body[order[i]] "  }"
      print "}"
      if (missing) print lib ": " missing " symbols of its R.txt are not among the linked resources (dropped -vNN folders, or gone from a newer dependency): no R field for them" > "/dev/stderr"
    }' "$build/R.txt" "${files[@]}" > "$out" 2>> "$log"
done

# j$.util classes that the code names: desugar_jdk_libs' java.util classes, relocated as D8 would
python3 "$basedir/scripts/relocate-desugar.py" "$build/aar/desugar_jdk_libs.jar" "$classes" java/util/Objects java/util/DesugarTimeZone
