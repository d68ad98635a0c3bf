#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator's window (under Xvfb when there is no display).
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests compile
cp="target/classes:$(cat target/classpath.txt)"
run() { java -cp "$cp" org.microemu.app.Main --appclassloader system com.fenteza.mahjong.KMjMidlet; }
if [ -z "${DISPLAY:-}" ]; then
  command -v xvfb-run >/dev/null || { apt-get update -qq && apt-get install -y -qq xvfb; }
  export -f run; export cp
  exec xvfb-run -a bash -c run
fi
run
