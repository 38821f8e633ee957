#!/bin/sh
# Starts the Yandex Disk and Yandex OAuth stand-in (stubs/) on loopback:
#   stubs/run-yandex.sh PORT DATA_FOLDER
set -e
[ $# -eq 2 ] || { echo "usage: stubs/run-yandex.sh PORT DATA_FOLDER" >&2; exit 2; }
stubs=$(cd "$(dirname "$0")" && pwd)
mvn -q -B -f "$stubs/pom.xml" install dependency:build-classpath -Dmdep.outputFile="$stubs/target/classpath.txt" >&2
exec java -cp "$stubs/target/simpleworldsync-standin-host-1.0.0.jar:$(cat "$stubs/target/classpath.txt")" \
    standin.yandex.YandexStandIn "$1" "$2"
