# Threshold script plugin: logs the value that passed its threshold.
register() { :; }
unregister() { :; }
cleanup() { :; }
valueAt() { echo "threshold $1 passed: $2.$3 $4 ($5) = $6 $7"; }
