#!/usr/bin/env bash
# Stops what stubs/start.sh started: servers.js and the throwaway PostgreSQL cluster.
set -uo pipefail

STATE="${LOLCHAT_STUBS_STATE:-/tmp/lolchat-stubs}"
PG_BIN="${PG_BIN:-$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1)}"

if [ -z "${LOLCHAT_STUBS_LOCKED:-}" ]; then
	exec 9>"$STATE.lock"
	flock 9
fi

if [ -f "$STATE/servers.pid" ]; then
	pid="$(cat "$STATE/servers.pid")"
	if kill -0 "$pid" 2>/dev/null; then
		kill "$pid"
		for _ in $(seq 1 50); do
			kill -0 "$pid" 2>/dev/null || break
			sleep 0.1
		done
		kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
	fi
	rm -f "$STATE/servers.pid"
fi

if [ -f "$STATE/pg/data/postmaster.pid" ]; then
	if [ "$(id -u)" = 0 ]; then
		runuser -u postgres -- "$PG_BIN/pg_ctl" -D "$STATE/pg/data" -m fast -w stop >/dev/null
	else
		"$PG_BIN/pg_ctl" -D "$STATE/pg/data" -m fast -w stop >/dev/null
	fi
fi
echo "stubs: stopped"
