#!/usr/bin/env bash
# Builds the JNI replacement library (stubs/native/*.c) into the folder given as $1.
set -e
out="$1"
jh="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
here="$(cd "$(dirname "$0")" && pwd)"
gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$out/libnativeplayer.so" "$here"/*.c
