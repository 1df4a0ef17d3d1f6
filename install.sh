#!/bin/bash
# Lays the program's own files in place, at the paths the code reads them from. Run as root.
set -e
cd "$(dirname "$0")"
cp -r files/. /
mkdir -p /storage/db/vmware-observability
bash /etc/vmware-observability/scripts/setupstatsdb.sh
# The API service writes its health file here.
mkdir -p /var/log/vmware/observability
# Collectors: stand-ins of the appliance's host files (stubs/host mirrors the installed paths).
cp -r stubs/host/. /
