#!/bin/sh
# Turns the AARs that maven-dependency-plugin copied into target/aar/{main,test}
# into: one resource apk (aapt v1), R.java for every library package, and the
# AARs' classes unpacked onto the compile / test class path.
# usage: android-res.sh <basedir> <target> <android.jar for aapt -I> <app package>
set -eu
B=$1 T=$2 IJAR=$3 PKG=$4
MAIN=$T/aar/main TEST=$T/aar/test RDIR=$T/generated-sources/r APK=$T/resources.ap_

# up to date? (nothing newer than the apk among pom, manifest, res, this script)
if [ -f "$APK" ] && [ -f "$T/aar/.done" ] && \
   [ -z "$(find "$B/pom.xml" "$0" "$B/src/main/AndroidManifest.xml" "$B/src/main/res" -newer "$APK" | head -n1)" ]; then
  echo "android-res: up to date"; exit 0
fi

# 1. one folder per AAR
for f in "$MAIN"/*.aar "$TEST"/*.aar; do
  [ -f "$f" ] || continue
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
done

# 2. rewrite aapt2-era resource syntax that aapt v1 rejects
find "$MAIN" -path '*/res/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
  -e 's#<dimen name="([^"]*)">([-0-9.]+%)</dimen>#<item name="\1" type="dimen">\2</item>#g' {} +
find "$MAIN" -path '*/res/*/*.xml' ! -path '*/res/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
# <macro name="x">?attr/y</macro> (material >= 1.9): inline every @macro/x, drop the macros
grep -rlE '@macro/|<macro ' "$MAIN"/*/res > "$T/aar/macro-files" || true
if [ -s "$T/aar/macro-files" ]; then
  cat "$MAIN"/*/res/values/values.xml | grep -o '<macro name="[^"]*">[^<]*</macro>' \
    | sed -E 's#<macro name="([^"]*)">([^<]*)</macro>#\1 \2#' > "$T/aar/macros.txt"
  while read -r f; do
    awk 'NR==FNR { m[$1]=$2; next }
         /<macro name=/ { next }
         { out=""; s=$0
           while (match(s, /@macro\/[A-Za-z0-9_.]+/)) {
             n=substr(s, RSTART+7, RLENGTH-7)
             out=out substr(s, 1, RSTART-1) ((n in m) ? m[n] : substr(s, RSTART, RLENGTH))
             s=substr(s, RSTART+RLENGTH) }
           print out s }' "$T/aar/macros.txt" "$f" > "$f.tmp" && mv "$f.tmp" "$f"
  done < "$T/aar/macro-files"
fi

# 3. keep the committed R.java's ids: pin every resource the app ships (public.xml), and
#    declare each id of R.java (ids.xml), in a generated res folder next to the app's
GEN=$T/res-gen
rm -rf "$GEN"; mkdir -p "$GEN/values"
python3 - "$B/src/main/java/$(echo "$PKG" | tr . /)/R.java" "$B/src/main/res" "$GEN/values" <<'EOPY'
import os, re, sys
rjava, res, out = sys.argv[1:]
defined = {}
for d in os.listdir(res):
    t = d.split('-')[0]
    for f in os.listdir(os.path.join(res, d)):
        if t != 'values':
            defined.setdefault(t, {})[f.split('.')[0]] = f.split('.')[0]
            continue
        for tag, n in re.findall(r'<(\w+)\s+name="([^"]+)"', open(os.path.join(res, d, f)).read()):
            defined.setdefault(tag, {})[n.replace('.', '_')] = n
pub, ids, t = [], [], None
for line in open(rjava):
    m = re.search(r'class (\w+) \{', line)
    if m:
        t = m.group(1)
    m = re.search(r'int (\w+) = (\d+);', line)
    if not m:
        continue
    n, v = m.group(1), int(m.group(2))
    if t == 'id':
        ids.append('<item type="id" name="%s"/>' % n)
        pub.append('<public type="id" name="%s" id="0x%08x"/>' % (n, v))
    elif n in defined.get(t, {}):
        pub.append('<public type="%s" name="%s" id="0x%08x"/>' % (t, defined[t][n], v))
for f, rows in (('ids.xml', ids), ('public.xml', pub)):
    open(os.path.join(out, f), 'w').write('<resources>\n' + '\n'.join(rows) + '\n</resources>\n')
EOPY

# 4. aapt: app res first (first wins), R.java for every AAR whose R.txt is non-empty
S="-S $GEN" P=""
for d in "$MAIN"/*/; do
  [ -d "$d/res" ] && S="$S -S $d/res"
  [ -s "$d/R.txt" ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
done
rm -rf "$RDIR"; mkdir -p "$RDIR"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$B/src/main/AndroidManifest.xml" -I "$IJAR" -S "$B/src/main/res" $S \
  --extra-packages "${P#:}" -J "$RDIR" -F "$APK"
# the app keeps its committed R.java (fixed ids via res/values/public.xml)
PKGDIR=$(echo "$PKG" | tr . /)
if [ -f "$B/src/main/java/$PKGDIR/R.java" ]; then rm -f "$RDIR/$PKGDIR/R.java"; fi

# 5. AAR classes onto the class paths
mkdir -p "$T/classes" "$T/test-classes/com/android/tools"
for j in "$MAIN"/*/classes.jar "$MAIN"/*/libs/*.jar; do
  if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes" -x 'META-INF/*'; fi; done
for j in "$TEST"/*/classes.jar "$TEST"/*/libs/*.jar; do
  if [ -f "$j" ]; then unzip -qo "$j" -d "$T/test-classes" -x 'META-INF/*'; fi; done

# 6. tell Robolectric where the binary resources are
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=$PKG
EOP
touch "$T/aar/.done"
