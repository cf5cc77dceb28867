#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes on the class path, links src/main/res with their resources through
# Debian's aapt against framework-res.apk (API 29), and writes the test_config.properties through which
# Robolectric finds the linked resources, the manifest and the assets.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes/com/android/tools" "$t/test-classes"
res=() packages=()
for aar in "$t"/aar/*/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$t/classes
  [[ $aar == */test/* ]] && out=$t/test-classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [[ -f $jar ]] && unzip -qo "$jar" -d "$out"
  done
  [[ -d $d/res ]] && res+=(-S "$d/res")
  [[ -s $d/R.txt ]] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

# aapt v1 with API 29 reads none of what newer AAR resources use: drop or rewrite it.
find "$t/aar-x" -path '*/res/*' -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])' -prune -exec rm -rf {} +
find "$t/aar-x" -path '*/res/*' -name '*.xml' -print0 | xargs -0 perl -0 -e '
  my (%text, %macro);
  for my $f (@ARGV) { local @ARGV = ($f); $text{$f} = <>; }
  for (values %text) { $macro{$1} = $2 while m{<macro name="([^"]*)">\s*([^<]*?)\s*</macro>}g; }
  while (my ($f, $x) = each %text) {
    $x =~ s{<macro\b.*?(/>|</macro>)}{}gs;
    1 while $x =~ s{\@macro/([\w.]+)}{$macro{$1}}g;
    $x =~ s{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
    $x =~ s{<attr\b([^>]*name="android:[^>]*)>}{my $a = $1; $a =~ s/\s*format="[^"]*"//; "<attr$a>"}ge;
    $x =~ s{<dimen name="([^"]*)">(-?[\d.]+%)</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
    $x =~ s{\s*android:lStar="[^"]*"}{}g;
    $x =~ s{\s*<attr name="android:lStar"\s*/>}{}g;
    $x =~ s{"\@id/}{"\@+id/}g if $f =~ m{/layout[^/]*/};
    open my $out, ">", $f or die; print $out $x;
  }'

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The checked-in R.java keeps the app's ids (res/values/public.xml gives aapt the same ones).
rm "$t/generated-sources/r/ru/m16/app/R.java"

# androidx.core reads ColorStateListItem_android_lStar (0x01010647, unknown to API 29): put it back into
# the sorted styleable and move the indexes behind it.
find "$t/generated-sources/r" -name R.java -print0 | xargs -0 perl -0pi -e '
  if (/int\[\] ColorStateListItem = \{\s*([^}]*?)\s*\}/) {
    my @ids = map { hex } split /,\s*/, $1;
    my $at = grep { $_ < 0x01010647 } @ids;
    splice @ids, $at, 0, 0x01010647;
    my $list = join ", ", map { sprintf "0x%08x", $_ } @ids;
    s/(int\[\] ColorStateListItem = \{)[^}]*\}/$1 $list }/;
    s/(int ColorStateListItem_\w+ = )(\d+)/$1 . ($2 >= $at ? $2 + 1 : $2)/ge;
    s/(\n\s*public static final int ColorStateListItem_)/$1android_lStar = $at;$1/;
  }'

cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=ru.m16.app
PROPS
