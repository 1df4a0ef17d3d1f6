# Periodic script plugin: publishes /proc/loadavg on topic "loadavg".
register() { echo "loadavg registered"; }
unregister() { echo "loadavg unregistered"; }
cleanup() { :; }
onStart() { test -r /proc/loadavg; }
onStop() { :; }
deflate() { :; }
execute() {
	read -r one five fifteen tasks last < /proc/loadavg
	printf '{"publishData":[{"topic":"loadavg","payload":{"load1":%s,"load5":%s,"load15":%s,"tasks":{"running":%s,"total":%s}}}]}\n' \
		"$one" "$five" "$fifteen" "${tasks%/*}" "${tasks#*/}"
}
