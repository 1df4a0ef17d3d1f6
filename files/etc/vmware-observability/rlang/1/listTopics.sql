SELECT t.name, t.description, ifnull(group_concat(m.name), '') AS metrics FROM topics t LEFT JOIN metrics m ON m.topic = t.name GROUP BY t.name ORDER BY t.name
