#!/usr/bin/env bash
# Builds the mod with its stand-ins, makes the services' TLS material, and starts the host (stubs.host.Host) on
# mc.hypixel.net with the services stand-in, reading actions from standard input. BUILD_DIR (default target)
# extra Maven flags (e.g. -o) and JAVA_OPTS (e.g. -Dstubs.gameDir=/tmp/game, default run/) may be given:
#   BUILD_DIR=/tmp/b bash stubs/run.sh -o < script.txt
set -euo pipefail
cd "$(dirname "$0")/.."
build=$(realpath -m "${BUILD_DIR:-target}")
mvn -B -q "$@" -DbuildDir="$build" compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile="$build/classpath.txt" >&2
bash stubs/tls.sh "$build/tls" >/dev/null 2>&1
exec java ${JAVA_OPTS:-} -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore="$build/tls/trust.p12" -Djavax.net.ssl.trustStorePassword=changeit \
    -Dstubs.keystore="$build/tls/server.p12" -cp "$build/classes:$(cat "$build/classpath.txt")" stubs.host.Host mc.hypixel.net
