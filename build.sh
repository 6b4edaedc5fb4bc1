#!/usr/bin/env bash
# Builds and runs Maven on the Temurin 25 JDK (android-all 16 is Java 21 bytecode): bash build.sh [goals]
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME="$(ls -d /usr/lib/jvm/temurin-25-jdk-* 2>/dev/null | head -n1)"
[ -n "$JAVA_HOME" ] || { echo "no Temurin 25 JDK under /usr/lib/jvm" >&2; exit 1; }
export JAVA_HOME
# Maven 3.8.7's Guava calls sun.misc.Unsafe, which JDK 24+ warns about unless told otherwise.
export MAVEN_OPTS="${MAVEN_OPTS:-} --sun-misc-unsafe-memory-access=allow"
exec mvn -B "${@:-test}"
