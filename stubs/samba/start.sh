#!/bin/bash
# Stand-in for the local Wi-Fi drive (a device on the phone's Wi-Fi): Debian's Samba (smbd), run on this
# machine with a configuration of its own in OUT (default target/samba): one writable share "drive"
# (OUT/share), signed in to as "admin" with the password "drive-pass", SMB1 (NT1) allowed, the dialect
# that jcifs speaks. The drive's fixed address 10.10.10.254 is pointed at this machine by a loopback
# alias (a setting of this machine: the run calls nothing outside it). `start.sh stop [OUT]` stops it.
HERE=$(cd "$(dirname "$0")" && pwd)
MAIN=$(cd "$HERE/../.." && pwd)
[ "$1" = stop ] && STOP=1 && shift
OUT=$(mkdir -p "${1:-$MAIN/target/samba}" && cd "${1:-$MAIN/target/samba}" && pwd)
if [ -f "$OUT/run/smbd.pid" ]; then kill "$(cat "$OUT/run/smbd.pid")" 2>/dev/null; sleep 0.5; fi
# smbd starts its RPC helpers (samba-dcerpcd) on demand, with this configuration on their command line
pkill -f -- "--configfile=$OUT/smb.conf" 2>/dev/null
[ -n "$STOP" ] && exit 0
command -v smbd >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq samba >/dev/null; } || exit 1
ip addr show dev lo | grep -q 10.10.10.254 || ip addr add 10.10.10.254/32 dev lo || exit 1
rm -rf "$OUT/share" && mkdir -p "$OUT/share" "$OUT/run" "$OUT/ncalrpc" "$OUT/lock" "$OUT/state" "$OUT/cache" "$OUT/private"
echo "root = admin" > "$OUT/usermap"
cat > "$OUT/smb.conf" <<CONF
[global]
  server role = standalone server
  server min protocol = NT1
  ntlm auth = yes
  smb ports = 445
  disable netbios = yes
  bind interfaces only = yes
  interfaces = 127.0.0.1 10.10.10.254
  pid directory = $OUT/run
  lock directory = $OUT/lock
  state directory = $OUT/state
  cache directory = $OUT/cache
  private dir = $OUT/private
  ncalrpc dir = $OUT/ncalrpc
  passdb backend = tdbsam:$OUT/private/passdb.tdb
  username map = $OUT/usermap
  log file = $OUT/smbd.log
  load printers = no
  printcap name = /dev/null
  disable spoolss = yes
[drive]
  path = $OUT/share
  read only = no
  force user = root
CONF
printf 'drive-pass\ndrive-pass\n' | smbpasswd -c "$OUT/smb.conf" -s -a root >/dev/null || exit 1
smbd -s "$OUT/smb.conf" -D || exit 1
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && exit 0; sleep 0.2; done
echo "smbd did not start, see $OUT/smbd.log" >&2
exit 1
