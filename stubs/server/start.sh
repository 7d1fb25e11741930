#!/bin/bash
# Starts the stand-in server (StubServer) in the background on port 443 of this machine with a fresh
# data folder OUT/data, after setup.sh, and waits until it answers. `start.sh stop [OUT]` stops it.
# STUB_TWOSTEP=1 turns two-step sign-in (codes mailed to OUT/data/outbox.log) on for every account signed up.
# STUB_SSO=a@x,b@y makes those accounts single-sign-on ones (account property sso); faq/ holds the help lists.
# STUB_IMPORTS=a@x,b@y gives those accounts, when they sign up, a Facebook and an Instagram import (a device each, two photos).
# The app's JVM then needs: -Djdk.net.hosts.file=OUT/hosts -Djavax.net.ssl.trustStore=OUT/truststore.jks
#   -Djavax.net.ssl.trustStorePassword=changeit -Dnativelib.secret.key.file=stubs/nativelib.key (the key both stand-ins share)
HERE=$(cd "$(dirname "$0")" && pwd)
MAIN=$(cd "$HERE/../.." && pwd)
[ "$1" = stop ] && STOP=1 && shift
OUT=${1:-$MAIN/target/stubserver}
if [ -f "$OUT/pid" ]; then P=$(cat "$OUT/pid"); kill "$P" 2>/dev/null; rm -f "$OUT/pid"; for i in $(seq 50); do kill -0 "$P" 2>/dev/null || break; sleep 0.1; done; fi
[ -n "$STOP" ] && exit 0
sh "$HERE/setup.sh" "$OUT" || exit 1
rm -rf "$OUT/data" && mkdir -p "$OUT/data" && cp -r "$HERE/faq" "$OUT/data/"
WORD=$(ls "$MAIN/src/main/java/com/dordero/android" | sed -n 's/online$//p' | head -n 1)
nohup java --add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED -Dstub.word="$WORD" -Dnativelib.secret.key="$(cat "$HERE/../nativelib.key")" -Dstub.twostep="${STUB_TWOSTEP:-}" -Dstub.sso="${STUB_SSO:-}" -Dstub.imports="${STUB_IMPORTS:-}" -Djava.awt.headless=true -cp "$OUT/classes" StubServer "$OUT/data" "$OUT/server.p12" changeit 443 \
  >"$OUT/server.log" 2>&1 &
echo $! > "$OUT/pid"
for i in $(seq 100); do
  grep -q listening "$OUT/server.log" 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && exit 0
  kill -0 "$(cat "$OUT/pid")" 2>/dev/null || break
  sleep 0.2
done
echo "stub server did not start, see $OUT/server.log" >&2
exit 1
