#!/usr/bin/env bash
# Starts the app as its host would: MainActivity under Robolectric, with the server stand-in from
# stubs/ running and the phone from stubs/phone.properties. Commands come from standard input, or
# from a file: bash start.sh FILE. See README.md.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests test-compile dependency:build-classpath \
  -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null >&2
script=()
if [ $# -gt 0 ]; then script=("-Dscript=$1"); fi
exec java ${JAVA_OPTS:-} -Xmx2g -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts \
  -Djavax.net.ssl.trustStore=target/stub-tls/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  "${script[@]}" -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" ru.daltator.host.StartApp
