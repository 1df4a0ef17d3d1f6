#!/bin/bash
# Stand-in for the appliance host's PostgreSQL database: on the running local server (port 5432),
# creates the role and database named in vcdb.java.properties and the tablespaces whose sizes
# SqlWriter reports (hs1..hs4, event, alarm, task), then lays vcdb.java.properties at
# /etc/vmware-vpx/. Run as root; .ci/run runs it after starting the server.
set -e
cd "$(dirname "$0")"
psql_() { su postgres -c "psql -X -q -v ON_ERROR_STOP=1 -p 5432 $*"; }
psql_ "-tAc \"SELECT 1 FROM pg_roles WHERE rolname='observability'\"" | grep -q 1 ||
	psql_ "-c \"CREATE ROLE observability LOGIN PASSWORD 'observability'\""
psql_ "-tAc \"SELECT 1 FROM pg_database WHERE datname='vcdb'\"" | grep -q 1 ||
	psql_ "-c \"CREATE DATABASE vcdb OWNER observability\""
for ts in hs1 hs2 hs3 hs4 event alarm task; do
	psql_ "-tAc \"SELECT 1 FROM pg_tablespace WHERE spcname='$ts'\"" | grep -q 1 && continue
	dir=/var/lib/postgresql/tablespaces/$ts
	mkdir -p "$dir" && chown postgres:postgres "$dir" /var/lib/postgresql/tablespaces
	psql_ "-c \"CREATE TABLESPACE $ts OWNER observability LOCATION '$dir'\""
done
install -D -m 600 vcdb.java.properties /etc/vmware-vpx/vcdb.java.properties
