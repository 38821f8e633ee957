#!/bin/sh
# Starts the stand-in host (stubs/) with the mod on a game folder: builds both, then runs the host,
# which reads commands from standard input. JAVA_OPTS passes JVM settings, for example
#   JAVA_OPTS=-Dsimpleworldsync.yandex.baseUrl=http://127.0.0.1:8090 stubs/run-host.sh game
set -e
[ $# -eq 1 ] || { echo "usage: stubs/run-host.sh GAME_FOLDER" >&2; exit 2; }
root=$(cd "$(dirname "$0")/.." && pwd)
mvn -q -B -f "$root/stubs/pom.xml" install >&2
mvn -q -B -f "$root/pom.xml" package -DskipTests dependency:build-classpath \
    -Dmdep.includeScope=compile -Dmdep.outputFile="$root/target/host-classpath.txt" >&2
exec java $JAVA_OPTS -cp "$root/target/simpleworldsync-1.0.0.jar:$(cat "$root/target/host-classpath.txt")" \
    standin.launch.Launcher "$1"
