SELECT name, ifnull(value, '') AS value FROM observabilitysettings WHERE name = ?
