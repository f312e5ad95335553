#!/usr/bin/env bash
# Makes the stand-in server's TLS certificate on this machine (keytool), for every name in
# stubs/hosts, and a trust store holding it for the app's JVM (see pom.xml's surefire argLine).
set -euo pipefail
cd "$(dirname "$0")/../.."
out=target/standin
[ -f "$out/trust.p12" ] && [ "$out/trust.p12" -nt stubs/hosts ] && exit 0
rm -rf "$out" && mkdir -p "$out"
san=$(grep -v '^#' stubs/hosts | awk '{for (i = 2; i <= NF; i++) printf "dns:%s,", $i}')
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
	-ext "SAN=${san}ip:127.0.0.1" -keystore "$out/server.p12" -storetype PKCS12 -storepass standin -noprompt
keytool -exportcert -alias standin -keystore "$out/server.p12" -storepass standin -file "$out/standin.cer"
keytool -importcert -alias standin -file "$out/standin.cer" -keystore "$out/trust.p12" -storetype PKCS12 \
	-storepass standin -noprompt
