#!/bin/sh
# Starts the stand-in client host with the mod and the core-mod stand-in, building them first if
# they are missing. Further options go to the host (see README.md).
set -e
cd "$(dirname "$0")"
if [ ! -f mod/target/wibssso-1.0.0.jar ] || [ ! -f stubs/target/wibssso-stubs-1.0.0.jar ]; then
    mvn -B -q -ntp -Dstyle.color=never -DskipTests package
fi
exec java -jar stubs/target/wibssso-stubs-1.0.0.jar --mod mod/target/wibssso-1.0.0.jar \
    --mod stubs/target/wibssso-stubs-1.0.0.jar "$@"
