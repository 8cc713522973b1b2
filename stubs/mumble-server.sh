#!/usr/bin/env bash
# Starts a real Mumble server (Debian's mumble-server, murmurd) for the Mumble plugin's tests and
# example: on 127.0.0.1, port MUMBLE_PORT (64738 by default), with a subchannel "Drivers" of Root,
# and waits until it listens. "stubs/mumble-server.sh stop" stops it.
set -euo pipefail
port=${MUMBLE_PORT:-64738}
dir=/tmp/mumble-server-$port
if [ "${1:-}" = stop ]; then
    kill "$(cat "$dir/pid")"
    exit
fi
rm -rf "$dir"
mkdir -p "$dir"
cat > "$dir/murmur.ini" <<EOF
database=$dir/murmur.sqlite
port=$port
host=127.0.0.1
timeout=30
autobanAttempts=0
EOF
# murmurd, started as root, runs as the mumble-server user
chown -R mumble-server: "$dir" 2>/dev/null || true
murmurd -ini "$dir/murmur.ini" -supw secret > "$dir/log" 2>&1 || true
python3 - "$dir/murmur.sqlite" <<'EOF'
import sqlite3, sys
db = sqlite3.connect(sys.argv[1])
db.execute('INSERT INTO channels (server_id, channel_id, parent_id, name, inheritacl) VALUES (?, ?, ?, ?, ?)',
           (1, 1, 0, 'Drivers', 1))
db.commit()
EOF
murmurd -ini "$dir/murmur.ini" -fg >> "$dir/log" 2>&1 &
echo $! > "$dir/pid"
for _ in $(seq 100); do
    (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null && exit 0
    sleep 0.1
done
echo "the Mumble server did not start: see $dir/log" >&2
exit 1
