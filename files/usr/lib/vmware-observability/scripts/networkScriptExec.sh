#!/bin/bash
# Network metrics per service, for NetworkCollectorPlugin. Its one argument is the JSON array that
# MonitorAndPidDispatcherPlugin publishes, [{"pid":"<pid>","serviceName":"<name>"},...]. It prints a
# JSON array with one object per process still alive:
#   {"serviceName","pid","epoch" (ms), "tcpEstablished","tcpListen","tcpOther","udpSockets" (the
#    process's own sockets, from /proc/<pid>/fd and /proc/<pid>/net/{tcp,tcp6,udp,udp6}),
#    "rxBytes","txBytes" (all interfaces but lo of the process's network namespace)}
# Usage: networkScriptExec.sh '<json>'
out=""
for obj in $(printf '%s' "$1" | tr -d ' \n' | grep -o '{[^}]*}'); do
	pid=$(sed -n 's/.*"pid":"\{0,1\}\([0-9]*\).*/\1/p' <<< "$obj")
	name=$(sed -n 's/.*"serviceName":"\([^"]*\)".*/\1/p' <<< "$obj")
	[ -n "$pid" ] && [ -d "/proc/$pid/fd" ] || continue
	inodes=$(find "/proc/$pid/fd" -lname 'socket:*' -printf '%l\n' 2>/dev/null | tr -dc '0-9\n' | sort -u | tr '\n' ' ')
	metrics=$(cat "/proc/$pid/net/tcp" "/proc/$pid/net/tcp6" 2>/dev/null | awk -v inodes=" $inodes" '
		index(inodes, " " $10 " ") { if ($4 == "01") est++; else if ($4 == "0A") lis++; else oth++ }
		END { printf "\"tcpEstablished\":%d,\"tcpListen\":%d,\"tcpOther\":%d", est, lis, oth }')
	udp=$(cat "/proc/$pid/net/udp" "/proc/$pid/net/udp6" 2>/dev/null | awk -v inodes=" $inodes" 'index(inodes, " " $10 " ") { n++ } END { print n + 0 }')
	bytes=$(cat "/proc/$pid/net/dev" 2>/dev/null | awk -F'[: ]+' 'NR > 2 && $2 != "lo" { rx += $3; tx += $11 } END { printf "\"rxBytes\":%d,\"txBytes\":%d", rx, tx }')
	out="$out${out:+,}{\"serviceName\":\"$name\",\"pid\":\"$pid\",\"epoch\":\"$(date +%s%3N)\",$metrics,\"udpSockets\":$udp,$bytes}"
done
echo "[$out]"
