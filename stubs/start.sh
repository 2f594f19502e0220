#!/usr/bin/env bash
# Starts the outside servers on 127.0.0.1 and waits until they answer:
# a throwaway PostgreSQL cluster (port 55432, database parse) and servers.js
# (Parse Server 1337, firebase-server 5000, s3rver 4568, stand-in APIs 3001-3003 if present).
# Idempotent: returns at once when they already run and answer. Stop with stubs/stop.sh.
# State (pid files, logs, data) lives in $LOLCHAT_STUBS_STATE (default /tmp/lolchat-stubs), fresh each start.
set -euo pipefail

STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
STATE="${LOLCHAT_STUBS_STATE:-/tmp/lolchat-stubs}"
PG_BIN="${PG_BIN:-$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1)}"
PG_PORT=55432

[ -x "$PG_BIN/initdb" ] || { echo "stubs: PostgreSQL server binaries not found (apt-get install postgresql)" >&2; exit 1; }

exec 9>"$STATE.lock"
flock 9

as_postgres() {
	if [ "$(id -u)" = 0 ]; then
		runuser -u postgres -- "$@"
	else
		"$@"
	fi
}

# Prints the ports that must answer: the fixed ones, plus each stand-in API whose module exists.
ports() {
	echo 5000 4568
	[ -f "$STUBS/rest-api.js" ] && echo 3001
	[ -f "$STUBS/backlot.js" ] && echo 3002
	[ -f "$STUBS/youtube.js" ] && echo 3003
	true
}

# Exit 0 when Parse answers /1/health with ok and every other port accepts connections.
healthy() {
	node -e '
		const http = require("http"), net = require("net");
		const health = new Promise((ok, bad) => {
			http.get("http://127.0.0.1:1337/1/health", (res) => {
				let body = ""; res.on("data", (d) => body += d);
				res.on("end", () => /"ok"/.test(body) ? ok() : bad());
			}).on("error", bad).setTimeout(2000, function () { this.destroy(); });
		});
		const port = (p) => new Promise((ok, bad) => {
			const s = net.connect(p, "127.0.0.1", () => { s.end(); ok(); });
			s.on("error", bad).setTimeout(2000, () => { s.destroy(); bad(); });
		});
		Promise.all([health, ...process.argv.slice(1).map(Number).map(port)])
			.then(() => process.exit(0), () => process.exit(1));
	' $(ports)
}

running() {
	[ -f "$STATE/servers.pid" ] && kill -0 "$(cat "$STATE/servers.pid")" 2>/dev/null
}

if running && healthy; then
	echo "stubs: already running (state in $STATE)"
	exit 0
fi

# Not (fully) up: clear whatever is left and start afresh.
LOLCHAT_STUBS_LOCKED=1 bash "$STUBS/stop.sh" >/dev/null 2>&1 || true
rm -rf "$STATE"
mkdir -p "$STATE/pg"
chmod 755 "$STATE"
[ "$(id -u)" = 0 ] && chown postgres "$STATE/pg"

if [ ! -d "$STUBS/node_modules" ]; then
	(cd "$STUBS" && npm ci --no-audit --no-fund >"$STATE/npm-ci.log" 2>&1) || { tail -30 "$STATE/npm-ci.log"; exit 1; }
fi

as_postgres "$PG_BIN/initdb" -D "$STATE/pg/data" -U postgres --auth=trust -E UTF8 --locale=C >"$STATE/initdb.log" 2>&1 \
	|| { cat "$STATE/initdb.log"; exit 1; }
as_postgres "$PG_BIN/pg_ctl" -D "$STATE/pg/data" -l "$STATE/pg/postgres.log" -w -t 60 \
	-o "-p $PG_PORT -c listen_addresses=127.0.0.1 -k $STATE/pg -c fsync=off" start >/dev/null 9>&- \
	|| { cat "$STATE/pg/postgres.log"; exit 1; }
as_postgres "$PG_BIN/createdb" -h 127.0.0.1 -p "$PG_PORT" -U postgres parse

cd "$STUBS"
STUBS_DATA_DIR="$STATE" STUBS_PG_PORT="$PG_PORT" setsid nohup node servers.js >"$STATE/servers.log" 2>&1 </dev/null 9>&- &
echo $! >"$STATE/servers.pid"

for _ in $(seq 1 120); do
	if healthy; then
		echo "stubs: running on 127.0.0.1 ports 55432 1337 $(ports | tr '\n' ' ')(log $STATE/servers.log)"
		exit 0
	fi
	if ! running; then
		echo "stubs: servers.js exited; its log:" >&2
		tail -50 "$STATE/servers.log" >&2
		exit 1
	fi
	sleep 0.5
done
echo "stubs: not healthy after 60 s (ports wanted: 1337 $(ports | tr '\n' ' ')); servers.js log:" >&2
tail -50 "$STATE/servers.log" >&2
exit 1
