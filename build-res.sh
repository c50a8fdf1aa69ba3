#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes beside the app's (Maven puts no AAR
# on a class path), and makes R (the app's and every library's package) and target/resources.ap_ with
# Debian's aapt. The app's res/ comes first; androidx.test:monitor only joins the test class path (pom.xml).
set -euo pipefail
cd "$(dirname "$0")"
out=target
mkdir -p "$out/generated-sources/r" "$out/classes"
res=(-S src/main/res)
pkgs=()
for f in "$out"/aar/*.aar; do
  d=${f%.aar}
  [ -d "$d" ] || (mkdir -p "$d" && cd "$d" && jar xf "../$(basename "$f")")
  case "$d" in */monitor-*) continue ;; esac
  (cd "$out/classes" && jar xf "../../$d/classes.jar")
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  -F "$out/resources.ap_" --extra-packages "$extra"
