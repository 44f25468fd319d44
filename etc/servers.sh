#!/bin/bash
# Installs what is missing (apt-get) and starts, on 127.0.0.1, the real servers the webmail module
# needs: PostgreSQL on 55432 (database, role and password webmail), Dovecot with IMAP on 1143 and
# LMTP on 1024 (users alice and bob, password secret), OpenSMTPD on 2525 delivering to that LMTP;
# checks that ispell runs with the american dictionary.
# A server whose port already answers is left as it is; nothing is stopped. Safe to run again.
# Run as root. Databases, mailboxes and logs live in $WEBMAIL_SERVERS_DIR (default
# /tmp/webmail-servers).
set -eu

ROOT=$(cd "$(dirname "$0")/.." && pwd)
ETC=$ROOT/etc
VAR=${WEBMAIL_SERVERS_DIR:-/tmp/webmail-servers}

answers() {
	(exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

wait_port() {
	for i in $(seq 1 60); do
		answers "$1" && { echo "$2 answers on 127.0.0.1:$1"; return 0; }
		sleep 0.5
	done
	echo "$2 does not answer on 127.0.0.1:$1 (log: $3)" >&2
	exit 1
}

# packages
missing=""
for p in dovecot-imapd dovecot-lmtpd opensmtpd ispell iamerican; do
	dpkg-query -W -f='${Status}\n' "$p" 2>/dev/null | grep -q 'ok installed' || missing="$missing $p"
done
ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1 || missing="$missing postgresql"
if [ -n "$missing" ]; then
	echo "installing:$missing"
	echo "opensmtpd opensmtpd/mailname string localhost" | debconf-set-selections
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi

mkdir -p "$VAR"

# PostgreSQL: a private cluster, run as user postgres
PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
PGDIR=$VAR/pg
if ! answers 55432; then
	mkdir -p "$PGDIR"
	chown postgres:postgres "$PGDIR"
	if [ ! -s "$PGDIR/data/PG_VERSION" ]; then
		runuser -u postgres -- "$PGBIN/initdb" -D "$PGDIR/data" -U postgres -E UTF8 --locale=C \
			--auth-local=trust --auth-host=scram-sha-256 >"$PGDIR/initdb.log"
		cat >>"$PGDIR/data/postgresql.conf" <<-EOF
			port = 55432
			listen_addresses = '127.0.0.1'
			unix_socket_directories = '$PGDIR'
		EOF
	fi
	runuser -u postgres -- "$PGBIN/pg_ctl" -D "$PGDIR/data" -l "$PGDIR/server.log" -w start >/dev/null
fi
wait_port 55432 PostgreSQL "$PGDIR/server.log"

# role and database webmail; the SQL files are loaded again (into a new database) only when
# they have changed since the last load
export PGOPTIONS="-c client_min_messages=warning"
PSQL="$PGBIN/psql -X -q -v ON_ERROR_STOP=1 -h $PGDIR -p 55432 -U postgres -d postgres"
if [ -z "$($PSQL -tAc "SELECT 1 FROM pg_roles WHERE rolname = 'webmail'")" ]; then
	$PSQL -c "CREATE ROLE webmail LOGIN PASSWORD 'webmail'"
fi
SUM=$(cat "$ROOT/conf/webmail.sql" "$ROOT/stubs/groupware.sql" | md5sum | cut -d' ' -f1)
if [ "$(cat "$PGDIR/loaded" 2>/dev/null)" != "$SUM" ]; then
	$PSQL -c "DROP DATABASE IF EXISTS webmail WITH (FORCE)" -c "CREATE DATABASE webmail OWNER webmail"
	PGPASSWORD=webmail $PGBIN/psql -X -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p 55432 -U webmail -d webmail \
		-f "$ROOT/conf/webmail.sql" -f "$ROOT/stubs/groupware.sql"
	echo "$SUM" >"$PGDIR/loaded"
fi

# Dovecot: its own configuration for the installed version, its own base and state directories
DDIR=$VAR/dovecot
if ! answers 1143; then
	case $(dovecot --version) in
	2.3.*) CONF=dovecot-2.3.conf ;;
	*) CONF=dovecot-2.4.conf ;;
	esac
	mkdir -p "$DDIR" "$VAR/mail"
	chown mail:mail "$VAR/mail"
	sed -e "s|@VAR@|$VAR|g" -e "s|@ETC@|$ETC|g" "$ETC/$CONF" >"$DDIR/dovecot.conf"
	dovecot -c "$DDIR/dovecot.conf" </dev/null >>"$DDIR/dovecot.log" 2>&1
fi
wait_port 1143 "Dovecot IMAP" "$DDIR/dovecot.log"
wait_port 1024 "Dovecot LMTP" "$DDIR/dovecot.log"

# OpenSMTPD in the foreground of its own session, logging to a file
if ! answers 2525; then
	setsid smtpd -d -f "$ETC/smtpd.conf" </dev/null >"$VAR/smtpd.log" 2>&1 &
fi
wait_port 2525 OpenSMTPD "$VAR/smtpd.log"

# ispell
echo hello | ispell -a -d american | head -1 | grep -q Ispell || { echo "ispell -a -d american does not run" >&2; exit 1; }
echo "ispell -a -d american runs"
