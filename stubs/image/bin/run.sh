#!/bin/sh
# Starts a program of the installer image from its bin directory (the installer's working directory).
# Usage: run.sh <main class> [arguments], e.g. run.sh com.selneren.installer.Installer silent
# JAVA_OPTS adds options of the JVM, e.g. -Djava.io.tmpdir=... for the lock file of the installer.
cd "$(dirname "$0")" || exit 1
MAIN="$1"
shift
exec java $JAVA_OPTS --add-opens java.base/java.util=ALL-UNNAMED -cp "../conf:../lib/*" "$MAIN" "$@"
