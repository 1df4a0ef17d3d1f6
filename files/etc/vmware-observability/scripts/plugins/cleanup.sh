# On-demand script plugin: removes database lock files left by a crash.
register() { :; }
unregister() { :; }
cleanup() { :; }
execute() { rm -f /storage/db/*.lck /storage/db/vmware-observability/*.lck; }
