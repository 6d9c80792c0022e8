#!/bin/sh
# Builds the stand-in native library (libmelvotrastub.so) from every C file here.
# Usage: build.sh OUTPUT_DIR    (JAVA_HOME should point at a JDK; else javac's is used)
set -e
out="${1:?usage: build.sh OUTPUT_DIR}"
here="$(cd "$(dirname "$0")" && pwd)"
if [ -z "$JAVA_HOME" ]; then
   JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
   -o "$out/libmelvotrastub.so" "$here"/*.c
cp "$out/libmelvotrastub.so" "$out/libifcengine.so"
