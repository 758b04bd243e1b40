#!/usr/bin/env bash
# Starts the app under Robolectric with the stand-in servers (README): builds, then runs AppRunner,
# which launches the launcher activity, saves target/screenshots/start.png and reads commands from
# this terminal.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt < /dev/null
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
# shellcheck disable=SC2046
exec env LD_PRELOAD="$java_home/lib/libjsig.so" java $(cat target/app-jvm.args) \
    -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
    org.junit.runner.JUnitCore com.valronia.AppRunner
