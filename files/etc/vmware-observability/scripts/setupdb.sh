#!/bin/bash
# Creates the observability database at the path given as $1 (default: the path the scheduler
# uses) with every table the program's SQL reads and writes, and the rows it needs to start.
# The scheduler runs it when neither the database nor its .bkp copy exists.
set -e
DB="${1:-/storage/db/vmware-observability/stellar.db}"
mkdir -p "$(dirname "$DB")"
sqlite3 "$DB" <<'SQL'
CREATE TABLE IF NOT EXISTS stellarsettings(name TEXT PRIMARY KEY, value TEXT);
CREATE TABLE IF NOT EXISTS observabilitysettings(name TEXT PRIMARY KEY, value TEXT);
CREATE TABLE IF NOT EXISTS source(name TEXT PRIMARY KEY, location TEXT NOT NULL, mapping TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS metrics(source TEXT NOT NULL, name TEXT NOT NULL, status INTEGER NOT NULL DEFAULT 1,
	updatedon TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY(source, name));
CREATE TABLE IF NOT EXISTS services(name TEXT PRIMARY KEY, pathtobinary TEXT NOT NULL, status INTEGER NOT NULL DEFAULT 1,
	state TEXT, jmxPort INTEGER DEFAULT 0, cgroupName TEXT, restartcmd TEXT, statuscmd TEXT,
	successstatus TEXT, failurestatus TEXT, healtimeout TEXT NOT NULL DEFAULT '');
CREATE TABLE IF NOT EXISTS servicehistory(id INTEGER PRIMARY KEY, name TEXT, currentpid INTEGER, restarttime TEXT, endtime TEXT, status INTEGER);
CREATE TABLE IF NOT EXISTS observervalues(servicename TEXT, metricname TEXT, metricvalue REAL, factor REAL, updatedon TEXT);
CREATE TABLE IF NOT EXISTS servicelimits(name TEXT PRIMARY KEY, threshold REAL NOT NULL);
CREATE TABLE IF NOT EXISTS metricDetails(metricId INTEGER PRIMARY KEY, metricName TEXT NOT NULL, sourceTopic TEXT NOT NULL,
	functionName TEXT, unit TEXT, knowledgeWindowSize INTEGER NOT NULL, systemResource TEXT, status INTEGER DEFAULT 1);
CREATE TABLE IF NOT EXISTS serviceLimit(metricId INTEGER, serviceName TEXT, threshold REAL NOT NULL, cutOff REAL NOT NULL, maxVal REAL NOT NULL);
CREATE TABLE IF NOT EXISTS systemMetricDetails(metricId INTEGER PRIMARY KEY, metricName TEXT NOT NULL, sourceTopic TEXT NOT NULL,
	functionName TEXT, unit TEXT, knowledgeWindowSize INTEGER NOT NULL, knowledgeFunction TEXT,
	maxVal REAL NOT NULL, threshold REAL NOT NULL, cutoff REAL NOT NULL, status INTEGER DEFAULT 1);
CREATE TABLE IF NOT EXISTS consumers(name TEXT PRIMARY KEY, topics TEXT, status INTEGER NOT NULL DEFAULT 1);
CREATE TABLE IF NOT EXISTS GenericExecutorMetrics(PluginName TEXT PRIMARY KEY, PluginType TEXT, IterationCount INTEGER,
	MovAvgCpuUsage REAL, MovAvgMemSize REAL, CPUViolationCount INTEGER, MemoryViolationCount INTEGER, ExceptionCount INTEGER,
	MovAvgExecTime REAL);
CREATE TABLE IF NOT EXISTS DaemonExecutorMetrics(PluginName TEXT PRIMARY KEY, PluginType TEXT, IterationCount INTEGER,
	MovAvgCpuUsage REAL, MovAvgMemSize REAL, CPUViolationCount INTEGER, MemoryViolationCount INTEGER, ExceptionCount INTEGER,
	MovAvgExecTime REAL, MovAvgMsgProcTime REAL, MovAvgMsgLoad REAL, SleepTime INTEGER, MaxQueueSize INTEGER, AvgQueueSize REAL);
CREATE TABLE IF NOT EXISTS PeriodicExecutorMetrics(PluginName TEXT PRIMARY KEY, PluginType TEXT, IterationCount INTEGER,
	MovAvgCpuUsage REAL, MovAvgMemSize REAL, CPUViolationCount INTEGER, MemoryViolationCount INTEGER, ExceptionCount INTEGER,
	MovAvgExecTime REAL, MovAvgIntervalTime REAL, HighIntervalSwitch INTEGER, LowIntervalSwitch INTEGER,
	HighSwitchExecTime REAL, LowSwitchExecTime REAL, TotalHighSwitchExecTime REAL, TotalLowSwitchExecTime REAL);

INSERT OR IGNORE INTO stellarsettings VALUES('plugin.json.path', '/etc/vmware-observability/plugin.json');
SQL

# The API service (observability.vapi.service.ObservabilitySvc): where its request definitions are,
# how many database connections they may use, the topics it lists, its mirror of the plugin file,
# and who last changed a metric, service or consumer.
sqlite3 "$DB" <<'SQL'
CREATE TABLE IF NOT EXISTS topics(name TEXT PRIMARY KEY, description TEXT NOT NULL DEFAULT '');
CREATE TABLE IF NOT EXISTS plugin(name TEXT PRIMARY KEY, json TEXT, version INTEGER, deleted INTEGER NOT NULL DEFAULT 0,
	updatedby TEXT);
INSERT OR IGNORE INTO observabilitysettings VALUES('rlang.definitions.path', '/etc/vmware-observability/rlang');
INSERT OR IGNORE INTO observabilitysettings VALUES('rlang.max.db.connections', '4');
INSERT OR IGNORE INTO observabilitysettings VALUES('rlang.max.db.connection.timeSec', '30');
INSERT OR IGNORE INTO topics VALUES('collector', 'per-service metrics of the collectors'),
	('system', 'system-wide metrics'), ('filesystem', 'file system usage'),
	('ThreadStateTopic', 'thread states of the services'), ('observer', 'service health and restart requests'),
	('ResourceUsage', 'resource usage of the services'), ('ServiceState', 'service state changes'),
	('gw_span', 'spans of the gateway');
SQL
for col in metrics.topic metrics.resourcetype metrics.valuetype metrics.unit metrics.updatedby services.updatedby consumers.updatedby; do
	[ -n "$(sqlite3 "$DB" "SELECT 1 FROM pragma_table_info('${col%.*}') WHERE name = '${col#*.}'")" ] ||
		sqlite3 "$DB" "ALTER TABLE ${col%.*} ADD COLUMN ${col#*.} TEXT NOT NULL DEFAULT ''"
done
# Streaming: the consumer that SharedFileBasedAuthenticationPlugin admits (its key file is
# /var/vmware/aca/gateway-vstats/vstats.key), given the topics the gateway publisher serves.
sqlite3 "$DB" <<'SQL'
INSERT OR IGNORE INTO consumers(name, topics, status)
	VALUES('gateway-vstats', 'collector,filesystem,ThreadStateTopic,observer,ResourceUsage,ServiceState,system,gw_span', 1);
SQL

# Token authentication: SsoAuthenticationPlugin gives every vpxd-extension* solution user the
# topics of this one consumer.
sqlite3 "$DB" <<'SQL'
INSERT OR IGNORE INTO consumers(name, topics, status)
	VALUES('vpxd-extension', 'collector,filesystem,ThreadStateTopic,observer,ResourceUsage,ServiceState,system,gw_span', 1);
SQL
