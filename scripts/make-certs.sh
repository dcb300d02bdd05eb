#!/bin/bash
# The web API stand-in's self-signed certificate for the app's three hosts, and a truststore
# holding it, which the tests and the start command hand to the JVM.
set -euo pipefail
DIR=$1; mkdir -p "$DIR"; cd "$DIR"
[[ -f truststore.p12 && -f server.p12 ]] && exit 0
rm -f server.p12 server.crt truststore.p12
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=server.example \
  -ext SAN=dns:server.example,dns:recovery.example,dns:videos.example \
  -keystore server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore server.p12 -storepass changeit -file server.crt
keytool -importcert -noprompt -alias server -file server.crt -keystore truststore.p12 -storetype PKCS12 -storepass changeit
