SELECT name FROM observabilitysettings WHERE name <> 'jmxpassword' ORDER BY name
