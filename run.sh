#!/usr/bin/env bash
# Lays out the install folder (MeltaNex.jar, server.properties, icons/, examen.db) from the
# build and starts the server from inside it, as the code expects.
# Usage: ./run.sh [install folder]   (default: target/server)
set -e
cd "$(dirname "$0")"
dir=${1:-target/server}
[ -f target/MeltaNex.jar ] || mvn -q -DskipTests package
mkdir -p "$dir"
cp target/MeltaNex.jar "$dir/"
cp -rn install/server.properties install/icons "$dir/"
[ -s "$dir/examen.db" ] || sqlite3 "$dir/examen.db" < install/examen.sql
cd "$dir"
exec java -Dfile.encoding=UTF-8 -jar MeltaNex.jar
