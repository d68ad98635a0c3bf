#!/usr/bin/env bash
# Builds the game, starts the game server stand-in on loopback, and opens the game in MicroEmulator's
# window (under Xvfb when there is no display). GAME_SERVER_PORT picks the stand-in's port.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests compile
cp="target/classes:$(cat target/classpath.txt)"
port="${GAME_SERVER_PORT:-18080}"
java -cp "$cp" gameserver.GameServer "$port" &
server=$!
trap 'kill $server' EXIT
game=(java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "$cp"
      org.microemu.app.Main --appclassloader system com.fenteza.mahjong.KMjMidlet)
if [ -z "${DISPLAY:-}" ]; then
  command -v xvfb-run >/dev/null || { apt-get update -qq && apt-get install -y -qq xvfb; }
  game=(xvfb-run -a "${game[@]}")
fi
"${game[@]}"
