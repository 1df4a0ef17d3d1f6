SELECT name, status FROM metrics ORDER BY source, name
