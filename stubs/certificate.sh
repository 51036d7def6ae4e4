#!/bin/bash
# Makes the stand-in backend's HTTPS certificate for every host in stubs/hosts, at build time (it
# is not committed): TARGET/stub-backend.p12, the server's key, and TARGET/stub-trust.p12, which the
# app's JVM trusts (-Djavax.net.ssl.trustStore). Run by Maven: stubs/certificate.sh TARGET
set -euo pipefail
keys=$1/stub-backend.p12 trust=$1/stub-trust.p12
[ -f "$trust" ] && exit 0
san=$(awk '!/^#/ {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/hosts)
rm -f "$keys"
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app-server.example \
  -ext "san=$san" -keystore "$keys" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias backend -keystore "$keys" -storepass changeit -file "$1/stub-backend.crt"
keytool -importcert -noprompt -alias backend -file "$1/stub-backend.crt" -keystore "$trust" -storetype PKCS12 -storepass changeit
