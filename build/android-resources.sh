#!/usr/bin/env bash
# Android build step that Maven has no plugin for (run by the pom at generate-sources):
# unpacks the AAR libraries (their classes go to target/classes, their resources are
# made readable for Debian's aapt 1), generates the R classes with aapt, and packs the
# resource apk, manifest and assets that Robolectric loads.
set -euo pipefail
base=$(cd "$1" && pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
main=$base/src/main
unpacked=$target/aar-unpacked
gen=$target/generated-sources/r
classes=$target/classes
assets_dir=$target/assets
rm -rf "$unpacked" "$gen" "$assets_dir"
mkdir -p "$unpacked" "$gen" "$classes" "$target/aapt" "$assets_dir"

res_args=()
libraries=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || true
  done
  # the libraries' assets are merged with the app's
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$assets_dir/"
  if [ -d "$dir/res" ]; then
    # aapt 1 knows the platform up to API 29: drop resource folders for newer platforms,
    # and the newer forms it cannot read.
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
    # macros (material >= 1.5) are written out where they are used
    grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$dir/res" \
      | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s|@macro/\1"|\2"|g; s|>@macro/\1<|>\2<|g#' > "$dir/macros.sed" || true
    if [ -s "$dir/macros.sed" ]; then
      find "$dir/res" -name '*.xml' -exec sed -i -f "$dir/macros.sed" -f "$dir/macros.sed" {} +
    fi
    find "$dir/res" -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#="@id/#="@+id/#g' \
      -e 's#<macro [^>]*>[^<]*</macro>##g' \
      -e 's#android:lStar="[^"]*"##g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>##g' \
      -e 's#<item name="android:lStar">[^<]*</item>##g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    libraries+=("$package:$dir/R.txt")
  fi
done

app_res=()
[ -d "$main/res" ] && app_res=(-S "$main/res")
[ -d "$main/assets" ] && cp -r "$main/assets/." "$assets_dir/"
assets=(-A "$assets_dir")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$main/AndroidManifest.xml" "${app_res[@]}" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$gen" --output-text-symbols "$target/aapt" \
  --extra-packages com.fenrelio.sdk:eu.quamera.pia:fi.oblenex.service \
  -F "$target/aapt/resources.ap_"

# A library's R holds the symbols of its own R.txt, with the ids given above.
for entry in "${libraries[@]}"; do
  package=${entry%%:*}
  case $package in fi.weldevel.aaltospace|com.fenrelio.sdk|eu.quamera.pia|fi.oblenex.service) continue;; esac
  out=$gen/${package//.//}/R.java
  [ -f "$out" ] && continue
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$package" '
    FNR == NR { key = $2 " " $3; line[key] = $0; next }
    { key = $2 " " $3; if (key in line && !(key in seen)) { seen[key] = 1; types[$2] = types[$2] "\n" line[key] } }
    # android:lStar (API 31) is dropped above, but androidx.core still reads X_android_lStar:
    # it gets the index of the library attribute X_lStar, which the same items carry.
    $2 == "styleable" && $3 ~ /_android_lStar$/ && !(key in line) {
      alt = $3; sub(/_android_lStar$/, "_lStar", alt)
      if (("styleable " alt) in line) { n = split(line["styleable " alt], f, " "); types[$2] = types[$2] "\n" f[1] " styleable " $3 " " f[n] }
    }
    END {
      print "package " pkg ";\npublic final class R {"
      for (t in types) {
        print "  public static final class " t " {"
        n = split(types[t], rows, "\n")
        for (i = 1; i <= n; i++) {
          if (rows[i] == "") continue
          split(rows[i], f, " ")
          value = rows[i]; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", value)
          if (f[1] == "int[]") print "    public static final int[] " f[3] " = " value ";"
          else print "    public static final int " f[3] " = " value ";"
        }
        print "  }"
      }
      print "}"
    }' "$target/aapt/R.txt" "${entry#*:}" > "$out"
done

mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/aapt/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$assets_dir
android_custom_package=fi.weldevel.aaltospace
PROPS
