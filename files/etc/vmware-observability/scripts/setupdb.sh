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
	updatedon TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP, topic TEXT NOT NULL DEFAULT '', resourcetype TEXT NOT NULL DEFAULT '',
	valuetype TEXT NOT NULL DEFAULT '', unit TEXT NOT NULL DEFAULT '', updatedby TEXT NOT NULL DEFAULT '', PRIMARY KEY(source, name));
CREATE TABLE IF NOT EXISTS services(name TEXT PRIMARY KEY, pathtobinary TEXT NOT NULL, status INTEGER NOT NULL DEFAULT 1,
	state TEXT, jmxPort INTEGER DEFAULT 0, cgroupName TEXT, restartcmd TEXT, statuscmd TEXT,
	successstatus TEXT, failurestatus TEXT, healtimeout TEXT NOT NULL DEFAULT '', updatedby TEXT NOT NULL DEFAULT '');
CREATE TABLE IF NOT EXISTS servicehistory(id INTEGER PRIMARY KEY, name TEXT, currentpid INTEGER, restarttime TEXT, endtime TEXT, status INTEGER);
CREATE TABLE IF NOT EXISTS observervalues(servicename TEXT, metricname TEXT, metricvalue REAL, factor REAL, updatedon TEXT);
CREATE TABLE IF NOT EXISTS servicelimits(name TEXT PRIMARY KEY, threshold REAL NOT NULL);
CREATE TABLE IF NOT EXISTS metricDetails(metricId INTEGER PRIMARY KEY, metricName TEXT NOT NULL, sourceTopic TEXT NOT NULL,
	functionName TEXT, unit TEXT, knowledgeWindowSize INTEGER NOT NULL, systemResource TEXT, status INTEGER DEFAULT 1);
CREATE TABLE IF NOT EXISTS serviceLimit(metricId INTEGER, serviceName TEXT, threshold REAL NOT NULL, cutOff REAL NOT NULL, maxVal REAL NOT NULL);
CREATE TABLE IF NOT EXISTS systemMetricDetails(metricId INTEGER PRIMARY KEY, metricName TEXT NOT NULL, sourceTopic TEXT NOT NULL,
	functionName TEXT, unit TEXT, knowledgeWindowSize INTEGER NOT NULL, knowledgeFunction TEXT,
	maxVal REAL NOT NULL, threshold REAL NOT NULL, cutoff REAL NOT NULL, status INTEGER DEFAULT 1);
CREATE TABLE IF NOT EXISTS consumers(name TEXT PRIMARY KEY, topics TEXT, status INTEGER NOT NULL DEFAULT 1,
	updatedby TEXT NOT NULL DEFAULT '');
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
# how many database connections they may use, the topics it lists and its mirror of the plugin file.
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
# Streaming: the consumer that SharedFileBasedAuthenticationPlugin admits (its key file is
# /var/vmware/aca/gateway-vstats/vstats.key), given the topics the gateway publisher serves.
sqlite3 "$DB" <<'SQL'
INSERT OR IGNORE INTO consumers(name, topics, status)
	VALUES('gateway-vstats', 'collector,filesystem,ThreadStateTopic,observer,ResourceUsage,ServiceState,system,gw_span', 1);
-- Token authentication: SsoAuthenticationPlugin gives every vpxd-extension* solution user the
-- topics of this one consumer.
INSERT OR IGNORE INTO consumers(name, topics, status)
	VALUES('vpxd-extension', 'collector,filesystem,ThreadStateTopic,observer,ResourceUsage,ServiceState,system,gw_span', 1);
SQL

# Collectors: the /proc files they read (source), the metrics they publish (metrics), their
# settings and the services they watch. The default services exist on any Linux machine (the
# kernel's kthreadd) or are this program's own scheduler (its JVM, with JMX on 127.0.0.1:3190 when
# started as the README shows).
sqlite3 "$DB" <<'SQL'
INSERT OR IGNORE INTO source VALUES
	('cpu', 'stat', 'pid,comm,state,ppid,pgrp,session,tty_nr,tpgid,flags,minorfault,cminorfault,majorfault,cmajorfault,utime,stime,cutime,cstime,priority,nice,num_threads,itrealvalue,starttime,vsize,rss,rsslim,startcode,endcode,startstack,kstkesp,kstkeip,signal,blocked,sigignore,sigcatch,wchan,nswap,cnswap,exit_signal,processor,rt_priority,policy,delayacct_blkio_ticks,guest_time,cguest_time,start_data,end_data,start_brk,arg_start,arg_end,env_start,env_end,exit_code'),
	('ram', 'statm', 'size,resident,share,text,lib,data,dirtypages'),
	('process', 'status', 'State,Threads,VmPeak,VmSize,VmRSS,FDSize,voluntary_ctxt_switches,nonvoluntary_ctxt_switches'),
	('stack', 'stack', 'stackTrace'),
	('disk', 'io', 'rchar,wchar,syscr,syscw,read_bytes,write_bytes,cancelled_write_bytes'),
	('limits', 'limits', 'Max_open_files,Max_processes,Max_address_space,Max_resident_set,Max_stack_size,Max_locked_memory'),
	('stat', 'stat', 'cpu,user,nice,system,idle,iowait,irq,softirq,steal,guest,guest_nice'),
	('meminfo', 'meminfo', 'MemTotal,MemFree,MemAvailable,Buffers,Cached,SwapTotal,SwapFree'),
	('loadavg', 'loadavg', 'load1,load5,load15,runnable,total,lastpid'),
	('uptime', 'uptime', 'uptime,idletime'),
	('socketstat', 'net/sockstat', 'sockets.used,TCP.inuse,TCP.orphan,TCP.tw,TCP.alloc,TCP.mem,UDP.inuse,UDP.mem,RAW.inuse,FRAG.inuse'),
	('socketstat6', 'net/sockstat6', 'TCP6.inuse,UDP6.inuse,RAW6.inuse,FRAG6.inuse'),
	('vmstat', 'vmstat', 'nr_free_pages,pgpgin,pgpgout,pswpin,pswpout,pgfault,pgmajfault'),
	('network', 'net/snmp', 'InReceives,InDelivers,OutRequests,InDiscards,OutDiscards,InHdrErrors,InAddrErrors,InMsgs,InErrors,OutMsgs,OutErrors'),
	('netdev', 'net/dev', 'device,,Receive.bytes,Receive.packets,Receive.errs,Receive.drop,Receive.fifo,Receive.frame,Receive.compressed,Receive.multicast,Transmit.bytes,Transmit.packets,Transmit.errs,Transmit.drop,Transmit.fifo,Transmit.colls,Transmit.carrier,Transmit.compressed'),
	('mountinfo', 'self/mountinfo', 'mountinfo'),
	('disksystem', 'diskstats', 'major,minor,name,readcompleted,readmerged,readsectors,readticks,writecompleted,writemerged,writesectors,writeticks,iosinprogress,ioticks,weightedioticks'),
	('cgroupMemory', 'memory.usage_in_bytes,memory.limit_in_bytes,memory.stat', 'memory.usage_in_bytes,memory.limit_in_bytes,cache,rss,mapped_file,pgmajfault'),
	('jvmMemory', 'java.lang:type=Memory', 'HeapMemoryUsage,NonHeapMemoryUsage'),
	('jvmThreading', 'java.lang:type=Threading', 'ThreadCount,PeakThreadCount,DaemonThreadCount'),
	('jvmOperatingSystem', 'java.lang:type=OperatingSystem', 'ProcessCpuLoad,OpenFileDescriptorCount'),
	('jvmRuntime', 'java.lang:type=Runtime', 'Uptime');

-- Enabled metrics: the source's mapping names (less a few labels), plus the derived ones.
WITH RECURSIVE split(source, name, rest) AS (
	SELECT name, '', mapping || ',' FROM source WHERE name NOT LIKE 'jvm%'
	UNION ALL SELECT source, substr(rest, 1, instr(rest, ',') - 1), substr(rest, instr(rest, ',') + 1) FROM split WHERE rest <> '')
INSERT OR IGNORE INTO metrics(source, name) SELECT source, name FROM split
	WHERE name NOT IN ('', 'comm', 'cpu', 'device', 'major', 'minor', 'mountinfo')
	AND NOT (source = 'cpu' AND name NOT IN ('pid', 'state', 'minorfault', 'majorfault', 'utime', 'stime', 'cutime', 'cstime',
		'priority', 'nice', 'num_threads', 'starttime', 'vsize', 'rss', 'processor'));
INSERT OR IGNORE INTO metrics(source, name) VALUES ('stat', 'cpuUsage'), ('disksystem', 'inodeusage'),
	('filesystem', 'totalSpace'), ('filesystem', 'freeSpace'), ('filesystem', 'usedSpace'), ('filesystem', 'type'),
	('filesystem', 'diskName'), ('filesystem', 'readOnly'),
	('jvm', 'jvmMemory'), ('jvm', 'jvmThreading'), ('jvm', 'jvmOperatingSystem'), ('jvm', 'jvmRuntime');

INSERT OR IGNORE INTO observabilitysettings VALUES ('SYNC_ENABLE_METRIC_TIME', '5'), ('SERVICE_STATUS_INTERVAL_TIME', '5'),
	('PLUGIN_INTERVAL_TIME', '5'), ('THREAD_STATE_INTERVAL_TIME', '20'), ('jmxrole', 'monitorRole'), ('jmxpassword', '');

INSERT OR IGNORE INTO services(name, pathtobinary, status, jmxPort) VALUES ('kthreadd', 'kthreadd', 1, 0),
	('vmware-observability', 'com.vmware.observability.bootstrap', 1, 3190);
SQL

# Health: the observer's rules (metricDetails with serviceLimit per service, systemMetricDetails),
# LimitsViolation's memory limits (servicelimits, MiB), the fields the observer publishes and the
# health settings; then HealthCalculator's and ServiceControlPlugin's own databases.
sqlite3 "$DB" <<'SQL'
INSERT OR IGNORE INTO observabilitysettings VALUES ('knowledge.window.secs', '5'), ('system.warmup.time.secs', '300'),
	('service.start.wait.time.secs', '120'), ('stromwindow', '300'), ('observer.cpu.limit', '1.0'), ('observer.disk.limit', '1048576');
INSERT OR IGNORE INTO metrics(source, name) VALUES ('observer', 'usage'), ('observer', 'max'), ('observer', 'threshold'),
	('observer', 'cutoff'), ('observer', 'value'), ('observer', 'health'), ('observer', 'factor');
INSERT OR IGNORE INTO metricDetails(metricId, metricName, sourceTopic, functionName, unit, knowledgeWindowSize, systemResource) VALUES
	(1, 'serviceMemUsage', 'MemoryCollectorPlugin.collector', 'deriveMemUsage', 'MB', 5, 'systemMemUsage'),
	(2, 'serviceCpuUsage', 'CpuCollectorPlugin.collector', 'getCpuUtilization', '%', 5, 'cpuUsage'),
	(3, 'servicePageFaults', 'CpuCollectorPlugin.collector', 'deriveServicePageFaults', 'KB/s', 5, NULL),
	(4, 'FDSize', 'ProcCollectorPlugin.collector', NULL, 'files', 5, NULL),
	(5, 'unhealthyThreads', 'ThreadCpuCollectorPlugin.ThreadStateTopic', 'deriveUnhealthyThreads', 'state', 3, NULL);
INSERT INTO serviceLimit SELECT * FROM (VALUES (1, 'vmware-observability', 2048, 1536, 4096), (2, 'vmware-observability', 80, 60, 100),
	(3, 'vmware-observability', 1024, 512, 4096), (5, 'vmware-observability', 3, 1, 10)) WHERE NOT EXISTS (SELECT 1 FROM serviceLimit);
INSERT OR IGNORE INTO systemMetricDetails(metricId, metricName, sourceTopic, functionName, unit, knowledgeWindowSize,
	knowledgeFunction, maxVal, threshold, cutoff) VALUES
	(1, 'systemMemUsage', 'MemoryStatCollectorPlugin.collector', 'deriveSystemMemUsage', 'KB', 5, 'createSystemMemKnowledge', 100, 90, 80),
	(2, 'cpuUsage', 'CpuStatCollectorPlugin.system', NULL, '%', 5, NULL, 100, 90, 70),
	(3, 'disk_/_inodes', 'DiskCollectorSystemPlugin.disksystem', 'deriveSystemDiskInodeUsage', '%', 5, NULL, 100, 90, 80),
	(4, 'systemPageFaults', 'VirtualMemoryStatCollectorPlugin.collector', 'deriveSystemPageFaults', 'KB/s', 5, NULL, 1048576, 10240, 1024);
INSERT OR IGNORE INTO servicelimits VALUES ('vmware-observability', 4096);
SQL
mkdir -p /storage/db
sqlite3 /storage/db/observer.db <<'SQL'
CREATE TABLE IF NOT EXISTS OBSERVER_LIMIT(_servicename TEXT PRIMARY KEY,
	_initialMemoryLimit INTEGER DEFAULT -1, _initialCPULimit INTEGER DEFAULT -1, _initialDISKLimit INTEGER DEFAULT -1, _initialNWLimit INTEGER DEFAULT -1,
	_currentMemoryLimit INTEGER DEFAULT -1, _currentCPULimit INTEGER DEFAULT -1, _currentDISKLimit INTEGER DEFAULT -1, _currentNWLimit INTEGER DEFAULT -1);
SQL
sqlite3 /storage/db/serviceControlPlugin.db <<'SQL'
CREATE TABLE IF NOT EXISTS SERVICECONTROL_PLUGIN_DATA(_servicename TEXT PRIMARY KEY, _op TEXT, _retryCount INTEGER,
	_opDuration INTEGER, _lastStartTime INTEGER, _opStatus TEXT);
SQL
