SELECT source, topic, resourcetype, valuetype, unit, status FROM metrics WHERE name = ?
