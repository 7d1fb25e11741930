#!/bin/sh
# Builds the stand-in server (src/StubServer.java and friends) into OUT (default target/stubserver) and
# makes its TLS material there: a self-signed certificate whose SAN lists every host name used in
# src/main/java plus the names the server hands out (server.p12, server.pem), a truststore holding it
# (truststore.jks) and a hosts file mapping all those names to 127.0.0.1 (hosts). Store password: changeit.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
MAIN=$(cd "$HERE/../.." && pwd)
OUT=${1:-$MAIN/target/stubserver}
mkdir -p "$OUT/classes"
javac -nowarn -d "$OUT/classes" "$HERE"/src/*.java
NAMES=$( { grep -rhoE 'https?://[A-Za-z0-9.-]+' "$MAIN/src/main/java" | sed -E 's|https?://||'
           java -cp "$OUT/classes" StubServer hosts | tr ' ' '\n'; } | grep '[a-z]' | grep '\.' | sort -u | tr '\n' ' ')
# the web socket host has a loopback address of its own, where the server's web socket end (WsStub) listens
echo "127.0.0.1 localhost $(echo $NAMES | tr ' ' '\n' | grep -vx ws.local.example | tr '\n' ' ')" > "$OUT/hosts"
echo "127.0.0.2 ws.local.example" >> "$OUT/hosts"
[ -f "$OUT/server.p12" ] && [ "$(cat "$OUT/names" 2>/dev/null)" = "$NAMES" ] && exit 0
rm -f "$OUT/server.p12" "$OUT/truststore.jks"
SAN="dns:localhost,ip:127.0.0.1,$(echo $NAMES | sed 's/[^ ]*/dns:&/g; s/ /,/g')"
K="-storepass changeit -keypass changeit"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub.local.example \
  -ext "SAN=$SAN" -keystore "$OUT/server.p12" -storetype PKCS12 $K >/dev/null 2>&1
keytool -exportcert -rfc -alias stub -keystore "$OUT/server.p12" -storepass changeit -file "$OUT/server.pem" >/dev/null 2>&1
keytool -importcert -noprompt -alias stub -file "$OUT/server.pem" -keystore "$OUT/truststore.jks" -storetype JKS -storepass changeit >/dev/null 2>&1
echo "$NAMES" > "$OUT/names"
