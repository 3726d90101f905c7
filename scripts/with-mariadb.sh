#!/usr/bin/env bash
# Runs a command against a throwaway MariaDB server on loopback, then stops the server.
# Usage: scripts/with-mariadb.sh COMMAND [ARGS...]
# The command sees PF_DB_HOST, PF_DB_PORT, PF_DB_USER, PF_DB_PASSWORD, PF_DB_NAME (MySQL side)
# and PF_DB_ORACLE_NAME (the Oracle stand-in database, see stubs/oracle-standin.sql).
set -u
root=$(cd "$(dirname "$0")/.." && pwd)

if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq >/dev/null && apt-get install -y -qq mariadb-server >/dev/null || { echo "mariadb-server install failed" >&2; exit 1; }
fi
PATH=$PATH:/usr/sbin
me=$(id -un)
datadir=$(mktemp -d)
port=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
sock=$datadir/mysqld.sock

cleanup() {
    if [ -f "$datadir/mysqld.pid" ]; then
        kill "$(cat "$datadir/mysqld.pid")" 2>/dev/null
        for _ in $(seq 1 50); do [ -f "$datadir/mysqld.pid" ] || break; sleep 0.2; done
    fi
    rm -rf "$datadir"
}
trap cleanup EXIT

mariadb-install-db --no-defaults --user="$me" --datadir="$datadir/data" --auth-root-authentication-method=socket \
    --skip-test-db >"$datadir/install.log" 2>&1 || { cat "$datadir/install.log" >&2; exit 1; }
mariadbd --no-defaults --user="$me" --datadir="$datadir/data" --bind-address=127.0.0.1 --port="$port" \
    --socket="$sock" --pid-file="$datadir/mysqld.pid" --skip-log-bin --character-set-server=utf8mb4 \
    >"$datadir/server.log" 2>&1 &
for _ in $(seq 1 100); do
    mariadb-admin --no-defaults --socket="$sock" -uroot ping >/dev/null 2>&1 && break
    sleep 0.2
done

export PF_DB_HOST=127.0.0.1 PF_DB_PORT=$port PF_DB_USER=pftest PF_DB_PASSWORD=pftest
export PF_DB_NAME=pftest PF_DB_ORACLE_NAME=pftest_ora
mariadb --no-defaults --socket="$sock" -uroot <<SQL || { cat "$datadir/server.log" >&2; exit 1; }
CREATE DATABASE $PF_DB_NAME;
CREATE DATABASE $PF_DB_ORACLE_NAME;
CREATE USER '$PF_DB_USER'@'%' IDENTIFIED BY '$PF_DB_PASSWORD';
GRANT ALL ON *.* TO '$PF_DB_USER'@'%';
SQL
mariadb --no-defaults --socket="$sock" -uroot "$PF_DB_ORACLE_NAME" <"$root/stubs/oracle-standin.sql" || exit 1

"$@"
