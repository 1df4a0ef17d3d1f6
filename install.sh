#!/bin/bash
# Lays the program's own files in place, at the paths the code reads them from. Run as root.
set -e
cd "$(dirname "$0")"
cp -r files/. /
mkdir -p /storage/db/vmware-observability
bash /etc/vmware-observability/scripts/setupstatsdb.sh
# The API service writes its health file here.
mkdir -p /var/log/vmware/observability
