#!/bin/bash
# Disk metrics of one process, for DiskCollectorPlugin (run as root through sudo): its I/O
# counters from /proc/<pid>/io on one line, a '|', then the number of files it has open, e.g.
#   rchar: 1024 wchar: 512 syscr: 9 syscw: 4 read_bytes: 0 write_bytes: 4096 cancelled_write_bytes: 0|12
# Usage: diskMetricExec.sh <pid>
pid="$1"
[[ "$pid" =~ ^[0-9]+$ ]] || { echo "usage: $0 <pid>" >&2; exit 2; }
io=$(tr '\n' ' ' < "/proc/$pid/io") || exit 1
fds=$(ls "/proc/$pid/fd" 2>/dev/null | wc -l)
echo "${io}|${fds}"
