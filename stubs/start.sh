#!/usr/bin/env bash
# The start: brings up mosquitto and the server stand-in on loopback (the addresses that
# src/main/resources/config.conf and stubs/standin/settings.properties name), then runs the app's
# launcher under Robolectric (src/test/java/com/bratalix/mobile/StartRun.java). It prints each screen
# reached with the texts on it and writes a PNG of each under target/screens/.
# usage: bash stubs/start.sh [name password]      e.g. bash stubs/start.sh wanglaoshi 123456
set -euo pipefail
cd "$(dirname "$0")/.."
if ! (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null; then
  mosquitto -p 1883 -d
  sleep 1
fi
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt | sed 's/\x1b\[[0-9;]*m//g'
java -cp "target/classes:$(cat target/classpath.txt)" com.bratalix.standin.StandInServer &
server=$!
trap 'kill $server' EXIT
sleep 2
mvn -B -q surefire:test -Dtest=StartRun -Dstart.name="${1:-}" -Dstart.password="${2:-}" 2>&1 \
  | sed 's/\x1b\[[0-9;]*m//g' | grep -v '^\[Robolectric\]\|^Invalid ID\|^$' || true
