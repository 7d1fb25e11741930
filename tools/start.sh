#!/usr/bin/env bash
# README's start command: brings up the stand-in server (stubs/server) and drive (stubs/samba) and runs the app in Robolectric
# from its launcher activity (src/test/java/host/StartApp.java), playing the user steps of the file
# given (or of standard input) and printing each screen.
set -euo pipefail
cd "$(dirname "$0")/.."
steps=${1:-}
if [ -z "$steps" ] && [ ! -t 0 ]; then steps=$(mktemp); cat > "$steps"; fi
[ -n "$steps" ] && steps=$(realpath "$steps")
mvn -B -q test-compile
bash stubs/server/start.sh
bash stubs/samba/start.sh || echo "the Wi-Fi drive's stand-in did not start (stubs/samba/start.sh needs Samba and a loopback alias)" >&2
trap 'bash stubs/server/start.sh stop; bash stubs/samba/start.sh stop' EXIT
mvn -B -q surefire:test -Dtest=host.StartApp -Dsteps="$steps" -Dsurefire.failIfNoSpecifiedTests=false
