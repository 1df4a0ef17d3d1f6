SELECT name, ifnull(topics, '') AS topics, status FROM consumers ORDER BY name
