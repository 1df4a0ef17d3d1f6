#!/bin/bash
# Stand-in for the appliance's certificate store service (read by com.vmware.provider.VecsKeyStore):
# lays its stores "machine" (the machine's key and self-signed certificate, alias "machine") and
# "TRUSTED_ROOTS" (that certificate) as PKCS12 files, password "changeit", in ${1:-/etc/vmware/vecs},
# unless they are there.
set -e
dir=${1:-/etc/vmware/vecs}
mkdir -p "$dir"
if [ ! -f "$dir/machine.p12" ]; then
	rm -f "$dir/TRUSTED_ROOTS.p12"
	keytool -genkeypair -alias machine -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=observability-machine,DC=vsphere,DC=local" \
		-storetype PKCS12 -keystore "$dir/machine.p12" -storepass changeit -keypass changeit
fi
if [ ! -f "$dir/TRUSTED_ROOTS.p12" ]; then
	keytool -exportcert -alias machine -keystore "$dir/machine.p12" -storepass changeit -file "$dir/machine.crt"
	keytool -importcert -noprompt -alias machine -file "$dir/machine.crt" -storetype PKCS12 \
		-keystore "$dir/TRUSTED_ROOTS.p12" -storepass changeit
	rm "$dir/machine.crt"
fi
chmod 600 "$dir"/*.p12
