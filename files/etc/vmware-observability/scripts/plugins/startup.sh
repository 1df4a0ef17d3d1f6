# One-time script plugin: records when the scheduler last started.
register() { :; }
unregister() { :; }
cleanup() { :; }
execute() { date -u +%FT%TZ > /storage/db/vmware-observability/last_start; }
