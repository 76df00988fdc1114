#!/usr/bin/env bash
# Packs the args API example Greet as example/target/greet.swar and starts it with SWARLauncher.
# Run it after the build, `mvn -B verify`.
set -e
cd "$(dirname "$0")"
api=$(ls "$PWD"/../args-api/target/args-api-*.jar)
launcher=$(ls "$PWD"/../swarlauncher/target/swarlauncher-*.jar)
rm -rf target
mkdir -p target/classes target/swar/lib
javac -d target/classes -cp "$api" Greet.java
jar cf target/swar/lib/greet.jar -C target/classes .
cp "$api" target/swar/lib/
(cd target/swar && jar xf "$launcher" && rm -r META-INF)
printf 'Main-Class: SWARLauncher\nswar-main-class: Greet\nswar-args: greet ${user.name}\n' > target/manifest.txt
jar cfm target/greet.swar target/manifest.txt -C target/swar .
exec java -jar target/greet.swar "$@"
