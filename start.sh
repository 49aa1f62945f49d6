#!/bin/sh
# Starts the stand-in client host with the mod and the core-mod stand-in, building them first if
# they are missing, and makes the website stand-in's certificate, which the client trusts. Further
# options go to the host (see README.md).
set -e
cd "$(dirname "$0")"
if [ ! -f mod/target/wibssso-1.0.0.jar ] || [ ! -f stubs/target/wibssso-stubs-1.0.0.jar ]; then
    mvn -B -q -ntp -Dstyle.color=never -DskipTests package
fi
keystore=stubs/target/website.p12
if [ ! -f $keystore ]; then
    keytool -genkeypair -keyalg EC -groupname secp256r1 -dname CN=localhost -ext san=dns:localhost \
        -storepass changeit -keystore $keystore
fi
exec java -Djavax.net.ssl.keyStore=$keystore -Djavax.net.ssl.keyStorePassword=changeit \
    -Djavax.net.ssl.trustStore=$keystore -Djavax.net.ssl.trustStorePassword=changeit \
    -jar stubs/target/wibssso-stubs-1.0.0.jar --mod mod/target/wibssso-1.0.0.jar \
    --mod stubs/target/wibssso-stubs-1.0.0.jar "$@"
