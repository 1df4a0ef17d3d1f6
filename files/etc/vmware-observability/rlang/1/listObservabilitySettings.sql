SELECT name, value FROM observabilitysettings WHERE name <> 'jmxpassword' ORDER BY name
