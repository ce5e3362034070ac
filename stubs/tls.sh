#!/usr/bin/env bash
# Stand-in TLS material for the services stand-in (stubs/): one self-signed certificate naming the
# hosts the mod calls, in server.p12, and the same certificate alone in trust.p12, which the JVMs
# that run the mod trust through -Djavax.net.ssl.trustStore. Made once per folder.
set -euo pipefail
dir=${1:-target/tls}
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias services -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=pun-services-stand-in" \
    -ext "SAN=dns:pun-api.example,dns:ranks-service.example,dns:telemetry-api.example,dns:sessionserver.mojang.com,dns:api.ashcon.app,dns:localhost" \
    -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias services -keystore "$dir/server.p12" -storepass changeit -file "$dir/services.crt"
keytool -importcert -noprompt -alias services -file "$dir/services.crt" \
    -storetype PKCS12 -keystore "$dir/trust.p12" -storepass changeit
