#!/bin/bash
# Creates the stats database that SqlWriter writes (default: the path it uses) at the path given
# as $1: request_mapping, which names the table for each metric type, and those tables.
# install.sh runs it.
set -e
DB="${1:-/var/vmware/applmgmt/appliance_stats.sqlite}"
mkdir -p "$(dirname "$DB")"
sqlite3 "$DB" <<'SQL'
CREATE TABLE IF NOT EXISTS request_mapping(metric_type TEXT PRIMARY KEY, stat_table_name TEXT NOT NULL);
INSERT OR IGNORE INTO request_mapping VALUES('meminfo', 'stat_memory'), ('netdev', 'stat_network'),
	('filesystem', 'stat_storage'), ('stat', 'stat_cpu');
CREATE TABLE IF NOT EXISTS stat_memory(timestamp INTEGER, usage REAL, swap_usage REAL);
CREATE TABLE IF NOT EXISTS stat_network(timestamp INTEGER, interface_name TEXT, rx_activity REAL, rx_packetRate REAL,
	rx_error REAL, rx_drop REAL, tx_activity REAL, tx_packetRate REAL, tx_error REAL, tx_drop REAL);
CREATE TABLE IF NOT EXISTS stat_storage(timestamp INTEGER, mount_point TEXT, totalSize REAL, util REAL, used REAL);
CREATE TABLE IF NOT EXISTS stat_cpu(timestamp INTEGER, util REAL);
CREATE TABLE IF NOT EXISTS stat_tablespace(timestamp INTEGER, name TEXT, total_size REAL, util REAL);
SQL
