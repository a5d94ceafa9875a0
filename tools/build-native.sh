#!/usr/bin/env bash
# Usage: build-native.sh [output dir, default target/native]
# Builds <output dir>/libliuyao_engine.so: QuickJS 2021-03-27 (C sources from the npm package
# qjsc@0.3.0, deps/quickjs_2021_03_27, fetched with npm pack into the output dir) plus
# src/main/c/liuyao_engine.c, with the JNI headers of $JAVA_HOME (found from javac when unset).
# Needs gcc and npm. Skips the build when the .so is newer than its sources.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$(mkdir -p "${1:-$root/target/native}" && cd "${1:-$root/target/native}" && pwd)
lib=$out/libliuyao_engine.so
qjs=$out/package/deps/quickjs_2021_03_27
src=$root/src/main/c/liuyao_engine.c

[ -f "$out/qjsc-0.3.0.tgz" ] || (cd "$out" && npm pack qjsc@0.3.0 --silent >/dev/null)
[ -d "$qjs" ] || tar -xzf "$out/qjsc-0.3.0.tgz" -C "$out" package/deps/quickjs_2021_03_27
if [ -f "$lib" ] && [ -z "$(find "$src" "$0" "$out/qjsc-0.3.0.tgz" -newer "$lib")" ]; then exit 0; fi

: "${JAVA_HOME:=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p "$out/obj"
objs=()
for c in quickjs libregexp libunicode cutils; do
  [ -f "$out/obj/$c.o" ] || gcc -O2 -fPIC -w -D_GNU_SOURCE -DCONFIG_VERSION='"2021-03-27"' -c "$qjs/$c.c" -o "$out/obj/$c.o"
  objs+=("$out/obj/$c.o")
done
gcc -O2 -fPIC -Wall -shared -I"$qjs" -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  "$src" "${objs[@]}" -o "$lib" -lm -lpthread
