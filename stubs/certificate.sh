#!/usr/bin/env bash
# Stand-in for the service's HTTPS certificate: a self-signed key for every host name in stubs/hosts
# (server.p12, which stubs/server serves HTTPS with) and a trust store holding its certificate
# (truststore.p12, surefire: -Djavax.net.ssl.trustStore). Run by the build's exec step.
# Usage: stubs/certificate.sh <keytool> <output folder>
set -euo pipefail
keytool=$1
out=$2
if [ -s "$out/truststore.p12" ] && [ "$out/truststore.p12" -nt stubs/hosts ]; then
  exit 0
fi
# keytool talks on stderr even when all is well: show it only when a step fails
quiet() { local said; said=$("$@" 2>&1) || { echo "$said" >&2; return 1; }; }
mkdir -p "$out"
rm -f "$out/server.p12" "$out/server.cer" "$out/truststore.p12"
san=$(awk '$1 !~ /^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/hosts)
quiet "$keytool" -genkeypair -alias service -keyalg RSA -keysize 2048 -validity 3650 -dname CN=vidshare.example \
  -ext "SAN=$san" -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
quiet "$keytool" -exportcert -alias service -keystore "$out/server.p12" -storepass changeit -file "$out/server.cer"
quiet "$keytool" -importcert -noprompt -alias service -file "$out/server.cer" -keystore "$out/truststore.p12" \
  -storetype PKCS12 -storepass changeit
