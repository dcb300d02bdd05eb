#!/bin/bash
# The start command: builds, starts the web API stand-in and the app on Robolectric, with the
# console stand-in for the phone (stubs/phone) reading commands from standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
# Robolectric's native graphics (for shot) come for x86_64 Linux only
GRAPHICS=LEGACY; [[ "$(uname -m)" == x86_64 ]] && GRAPHICS=NATIVE
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -Djdk.net.hosts.file=stubs/server/hosts \
  -Djavax.net.ssl.trustStore=target/ssl/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -Djavax.net.ssl.trustStoreType=PKCS12 -Dserver.keystore=target/ssl/server.p12 \
  -Dpolar.rrFile=stubs/polar/rr-sample.txt -Drobolectric.graphicsMode=$GRAPHICS \
  -cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/test-classpath.txt)" phone.Phone
