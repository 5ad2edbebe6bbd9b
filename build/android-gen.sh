#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs onto the class path,
# makes R and resources.ap_ with Debian's aapt, and the AIDL interfaces with Debian's aidl.
set -euo pipefail
shopt -s nullglob
base="$1"; target="$2"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/generated-sources/aidl"
for f in "$target"/aar-files/*.aar; do
  d="$target/aar/$(basename "$f" .aar)"
  if [ ! -e "$d/.unpacked" ] || [ "$f" -nt "$d/.unpacked" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; touch "$d/.unpacked"
  fi
done
for jar in "$target"/aar/*/classes.jar "$target"/aar/*/libs/*.jar; do unzip -qou "$jar" -d "$target/classes"; done
rm -rf "$target/classes/META-INF/MANIFEST.MF" "$target/classes/META-INF/versions" "$target/classes/module-info.class"

# library packages whose R the library classes read
patterns="$target/r-patterns.txt"; : > "$patterns"
declare -A pkgs=()
for m in "$target"/aar/*/AndroidManifest.xml; do
  p=$(grep -o 'package="[^"]*"' "$m" | head -1 | sed 's/package="\(.*\)"/\1/')
  [ -n "$p" ] && pkgs[$p]=1 && echo "${p//.//}/R\$" >> "$patterns"
done
used=$(for jar in "$target"/aar/*/classes.jar; do unzip -p "$jar" '*.class' 2>/dev/null | grep -aoF -f "$patterns" || true; done | sort -u | sed 's|/R\$$||; s|/|.|g')
extra="com.zenmedor.arielacore:com.zenmedor.arielawear"
for p in $used; do extra="$extra:$p"; done

res=(-S "$base/src/main/res")
for d in "$target"/aar/*/res; do res+=(-S "$d"); done
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --custom-package com.zenmedor.ariela --extra-packages "$extra"

aidl --lang=java -I"$base/src/main/aidl" -p "$base/build/framework.aidl" \
  -o "$target/generated-sources/aidl" $(find "$base/src/main/aidl" -name '*.aidl')
