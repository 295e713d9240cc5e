#!/usr/bin/env bash
# Starts the project's MariaDB (a private data directory under .mariadb/), then creates the database
# `jes` anew from src/main/resources/db/schema.sql and data.sql. Run from anywhere; `bin/db.sh stop` stops it.
set -eu
cd "$(dirname "$0")/.."
DIR=$PWD/.mariadb
SOCK=$DIR/mysqld.sock
PORT=${JES_DB_PORT:-3306}
client() { mariadb --socket="$SOCK" -uroot "$@"; }

if [ "${1:-}" = stop ]; then
	[ -f "$DIR/mysqld.pid" ] && kill "$(cat "$DIR/mysqld.pid")" 2>/dev/null || true
	exit 0
fi
if ! command -v mariadbd >/dev/null; then
	apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server mariadb-client >/dev/null
fi
if [ ! -d "$DIR/data/mysql" ]; then
	mkdir -p "$DIR/data"
	mariadb-install-db --user=root --datadir="$DIR/data" --auth-root-authentication-method=socket >/dev/null
fi
if ! client -e 'select 1' >/dev/null 2>&1; then
	mariadbd --user=root --datadir="$DIR/data" --socket="$SOCK" --pid-file="$DIR/mysqld.pid" \
		--port="$PORT" --bind-address=127.0.0.1 --lower-case-table-names=1 \
		--sql-mode=PIPES_AS_CONCAT,NO_ENGINE_SUBSTITUTION --character-set-server=utf8mb4 \
		--collation-server=utf8mb4_general_ci --log-error="$DIR/error.log" >/dev/null 2>&1 &
	for i in $(seq 1 60); do client -e 'select 1' >/dev/null 2>&1 && break; sleep 1; done
fi
client <<SQL
DROP DATABASE IF EXISTS jes;
CREATE DATABASE jes;
CREATE USER IF NOT EXISTS 'jes'@'localhost' IDENTIFIED BY 'jes';
CREATE USER IF NOT EXISTS 'jes'@'127.0.0.1' IDENTIFIED BY 'jes';
GRANT ALL ON jes.* TO 'jes'@'localhost';
GRANT ALL ON jes.* TO 'jes'@'127.0.0.1';
SQL
for f in schema data; do
	client jes < src/main/resources/db/$f.sql
done
echo "MariaDB is up on 127.0.0.1:$PORT, database jes loaded"
