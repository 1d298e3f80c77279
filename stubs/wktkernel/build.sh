#!/usr/bin/env bash
# Stand-in for the native kernel: builds libwktkernel.so from the C files beside this script, and
# empty libffmpeg/libft2/libxml2, so that WktKernel's System.loadLibrary calls find each one (on a JVM
# host "zip" is the JDK's own libzip).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$1
mkdir -p "$out"
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for lib in ffmpeg ft2 xml2; do
  echo "/* empty stand-in for lib$lib */" | gcc -shared -fPIC -x c - -o "$out/lib$lib.so"
done
gcc -shared -fPIC -O1 -Wall -Wno-unused-parameter \
  -I"$java_home/include" -I"$java_home/include/linux" \
  "$here"/*.c -o "$out/libwktkernel.so"
