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
# Stand-ins of the host's certificate stores and authorization table, for the API service's security.
bash stubs/vecs/setup.sh
mkdir -p /etc/vmware/authz && cp stubs/authz/privileges.properties /etc/vmware/authz/
