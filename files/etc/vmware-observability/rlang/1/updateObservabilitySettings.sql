UPDATE observabilitysettings SET value = ? WHERE name = ?
