#!/usr/bin/env bash
# android-prep.sh - Android resources and AAR classes for a Maven build without Gradle or the Android SDK.
# Run by exec-maven-plugin (generate-sources) from ${project.basedir}; needs Debian's aapt + android-framework-res.
#
#  1. unzips every AAR Maven resolved (ordered lists written by dependency:build-classpath) into
#     target/android/aar/<artifact>-<version>/ (once per AAR file) and rewrites the few aapt2-only
#     resource constructs that Debian's aapt (v1) rejects;
#  2. copies the AAR classes.jar (+ libs/*.jar) contents into target/classes (compile/runtime AARs)
#     or target/test-classes (test-only AARs such as androidx.test:monitor): Maven never puts an
#     AAR on a class path;
#  3. copies src/main/java to target/app-src, less the files that the pom still leaves out;
#  4. runs aapt once over the app res (highest priority) + every AAR res, writing R.java for the app
#     package and for each AAR package whose code uses its own R, and the binary resources APK that
#     Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail

BUILD=${BUILD:-target}
MANIFEST=${MANIFEST:-src/main/AndroidManifest.xml}
APP_RES=${APP_RES:-src/main/res}
APP_ASSETS=${APP_ASSETS:-src/main/assets}
FRAMEWORK=${FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk}
OUT=$BUILD/android
GEN=$BUILD/generated-sources/r
CLASSES=$BUILD/classes
TEST_CLASSES=$BUILD/test-classes
STAMPS=$OUT/stamps

command -v aapt >/dev/null || { echo "android-prep: aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ]        || { echo "android-prep: $FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }
[ -f "$MANIFEST" ]         || { echo "android-prep: $MANIFEST missing" >&2; exit 1; }

mkdir -p "$OUT/aar" "$GEN" "$CLASSES" "$TEST_CLASSES" "$STAMPS"

# the app's Kotlin sources, less the files the pom leaves out for now (EXCLUDED: paths under src/main/java)
rm -rf "$BUILD/app-src"; cp -R src/main/java "$BUILD/app-src"
for f in ${EXCLUDED:-}; do rm -f "$BUILD/app-src/$f"; done
# dependency:build-classpath output: paths joined by ':' (none of them contains ':')
list() { [ -f "$1" ] && tr ':' '\n' < "$1" | sed '/^[[:space:]]*$/d' || true; }
mapfile -t MAIN_AARS < <(list "$OUT/aars-main.txt")   # compile + runtime scope, Maven order
mapfile -t ALL_AARS  < <(list "$OUT/aars-test.txt")   # + test scope

fix_res() { # make aapt2-era resources digestible for aapt v1
  local res=$1
  [ -d "$res" ] || return 0
  # <id name="x"/> (aapt2 shorthand)                      -> <item type="id" name="x"/>
  # <attr name="android:foo" format="..."/> in a styleable -> drop format (aapt1: "already defined")
  # <dimen name="x">30%</dimen> (fraction in a dimen)      -> <item type="dimen" format="fraction">
  find "$res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e '
    s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<attr\b([^>]*?)\s+format="[^"]*"([^>]*?)(/?)>}{my($a,$b,$c)=($1,$2,$3); ("$a$b"=~/name="android:/) ? "<attr$a$b$c>" : $&}ge;
    s{<dimen name="([^"]+)">(-?[0-9.]+%p?)</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;'
  # "@id/x" used before the element declaring "@+id/x" (aapt1 assigns ids in file order) -> "@+id/x"
  find "$res" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
}

has_files() { [ -d "$1" ] && [ -n "$(find "$1" -type f -print -quit)" ]; }
# does a jar's bytecode mention <pkg>/R$... ? (grep -c reads all input: no SIGPIPE under pipefail)
uses_own_r() { local c; c=$(unzip -p "$1" 2>/dev/null | LC_ALL=C grep -acF "$2" || true); [ "${c:-0}" -gt 0 ]; }

declare -A IS_MAIN=()
for a in "${MAIN_AARS[@]}"; do IS_MAIN[$a]=1; done

RES_ARGS=(); PKGS=(); unpacked=0
for a in "${ALL_AARS[@]}"; do
  name=$(basename "$a" .aar)
  dir=$OUT/aar/$name
  if [ ! -f "$STAMPS/$name.unpacked" ] || [ "$a" -nt "$STAMPS/$name.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qq -o "$a" -d "$dir"
    fix_res "$dir/res"
    touch "$STAMPS/$name.unpacked"
  fi
  if [ -n "${IS_MAIN[$a]:-}" ]; then dest=$CLASSES; else dest=$TEST_CLASSES; fi
  # stamp kept inside the output dir, so a deleted target/classes is refilled
  cstamp=$dest/META-INF/android-aar/$name
  if [ ! -f "$cstamp" ] || [ "$STAMPS/$name.unpacked" -nt "$cstamp" ]; then
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$j" ] && unzip -qq -o "$j" -d "$dest"
    done
    # no jar signatures / module descriptors in an output directory
    rm -f "$dest"/META-INF/*.SF "$dest"/META-INF/*.RSA "$dest"/META-INF/*.DSA "$dest"/META-INF/MANIFEST.MF \
          "$dest"/module-info.class "$dest"/META-INF/versions/*/module-info.class
    mkdir -p "$(dirname "$cstamp")"; touch "$cstamp"
    unpacked=$((unpacked + 1))
  fi
  [ -n "${IS_MAIN[$a]:-}" ] || continue
  has_files "$dir/res" && RES_ARGS+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] || continue
  # this AAR's package needs an R class if it has resources or its classes reference <pkg>/R$...
  if has_files "$dir/res" || { [ -f "$dir/classes.jar" ] && uses_own_r "$dir/classes.jar" "${pkg//.//}/R\$"; }; then
    PKGS+=("$pkg")
  fi
done

APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
# APP_R_PACKAGES: further packages that read the app's own R (a flavour namespace)
EXTRA=$(printf '%s\n' "${PKGS[@]}" ${APP_R_PACKAGES:-} | grep -vxF "$APP_PKG" | sort -u | paste -sd: - || true)

# aapt only when something changed: AAR set, app manifest/res/assets newer than the last run
STAMP=$OUT/aapt.stamp
SIG=$( { echo "$EXTRA"; printf '%s\n' "${RES_ARGS[@]}"; } | md5sum | cut -d' ' -f1)
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$SIG" ] && [ -f "$OUT/resources.ap_" ] && \
   [ -f "$GEN/${APP_PKG//.//}/R.java" ] && \
   [ -z "$(find "$MANIFEST" "$APP_RES" $( [ -d "$APP_ASSETS" ] && echo "$APP_ASSETS") -newer "$STAMP" 2>/dev/null | head -1)" ]; then
  echo "android-prep: $unpacked AAR(s) unpacked, resources up to date"
  exit 0
fi

# the app's own res goes through the same rewrites, on a copy (Kotlin Android Extensions reads the original)
rm -rf "$OUT/app-res"; mkdir -p "$OUT/app-res"
[ -d "$APP_RES" ] && cp -R "$APP_RES"/. "$OUT/app-res"/
fix_res "$OUT/app-res"

rm -rf "$GEN"; mkdir -p "$GEN"
ASSETS=(); [ -d "$APP_ASSETS" ] && ASSETS=(-A "$APP_ASSETS")
aapt package -f -m \
  --auto-add-overlay \
  --no-version-vectors \
  -M "$MANIFEST" \
  -S "$OUT/app-res" "${RES_ARGS[@]}" \
  "${ASSETS[@]}" \
  -I "$FRAMEWORK" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -J "$GEN" \
  --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"
# aapt's R.java carry ~1.7 MB of Javadoc each (42 MB for 18 files): drop it, javac/kotlinc parse 6x less
find "$GEN" -name R.java -print0 | xargs -0 -r perl -0pi -e 's{/\*\*.*?\*/\s*}{}gs'
echo "$SIG" > "$STAMP"
echo "android-prep: $unpacked AAR(s) unpacked; aapt: $(( ${#RES_ARGS[@]} / 2 )) AAR res dirs, $(find "$GEN" -name R.java | wc -l) R.java -> $OUT/resources.ap_"
