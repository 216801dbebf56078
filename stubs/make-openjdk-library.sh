#!/usr/bin/env bash
# Stand-in for the OpenJDK 7 b26 JRE library that the translator compiles Java sources against.
# That build cannot be had, so this script makes its two files from the JDK that runs the build:
#   resources/OpenJDK/OpenJDK-7-b26.jar      the java.base classes (jimage extract)
#   resources/OpenJDK/OpenJDK-7-b26-src.zip  the JDK's own lib/src.zip (Debian: openjdk-17-source)
# Both are generated, not committed. Existing files are left alone.
set -euo pipefail
cd "$(dirname "$0")/.."
out=resources/OpenJDK
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
if [ ! -f "$out/OpenJDK-7-b26.jar" ]; then
  tmp=$(mktemp -d)
  "$jdk/bin/jimage" extract --dir "$tmp" --include 'regex:/java\.base/.*' "$jdk/lib/modules"
  "$jdk/bin/jar" cf "$out/OpenJDK-7-b26.jar" -C "$tmp/java.base" .
  rm -rf "$tmp"
fi
if [ ! -f "$out/OpenJDK-7-b26-src.zip" ]; then
  if [ ! -f "$jdk/lib/src.zip" ]; then
    echo "$jdk/lib/src.zip is missing: install the JDK's sources (Debian: openjdk-17-source)" >&2
    exit 1
  fi
  cp "$jdk/lib/src.zip" "$out/OpenJDK-7-b26-src.zip"
fi
