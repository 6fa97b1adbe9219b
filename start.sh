#!/usr/bin/env bash
# Starts the program from its built jar as a school would have it, on the current display, with
# the stand-ins of stubs/ (this machine only): target/school/ gets the school's files and the jar
# two folders below it in sync/fsu/, MariaDB gets stubs/aula.sql, and the update server stand-in
# listens on 127.0.0.1:80 while the program runs. Run as root.
#   ./start.sh [online]    online: OAlumnos.mdb and plantilla.fac instead of Escuela.mdb
#   UPDATE_VERSION=N       the version the update server offers (default 1; conf.json starts at 0;
#                          none: it answers that no version is there, and the program asks again)
#   UPDATE_DIR=FOLDER      what the update zip holds (default stubs/update)
#   HOSTS_FILE=FILE        host names for the JVM (default stubs/hosts; /dev/null: no update host)
set -eu
cd "$(dirname "$0")"
[ -f fsu/target/fsu.jar ] || mvn -B -q -DskipTests package

school=target/school
app=$school/sync/fsu
rm -rf "$school"
mkdir -p "$app"
cp -r fsu/target/fsu.jar fsu/target/lib fsu/target/javafx stubs/fs.exe "$app"/
if [ "${1:-}" = online ]; then
    cp stubs/OAlumnos.mdb stubs/plantilla.fac "$school"/
    echo '{"version":0,"local_server":"127.0.0.1"}' > "$app"/conf.json
else
    java -cp "fsu/target/lib/*" stubs/Escuela.java "$school"/Escuela.mdb
    echo '{"version":0}' > "$app"/conf.json
fi

mysqladmin ping >/dev/null 2>&1 || service mariadb start
mysql < stubs/aula.sql

java -cp fsu/target/fsu.jar stubs/UpdateServer.java "${UPDATE_VERSION:-1}" "${UPDATE_DIR:-stubs/update}" &
server=$!
trap 'kill $server' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; do sleep 0.2; done

java --module-path "$app"/javafx --add-modules javafx.controls \
    -Djdk.net.hosts.file="${HOSTS_FILE:-stubs/hosts}" -jar "$app"/fsu.jar
