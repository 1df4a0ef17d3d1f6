SELECT ifnull(topics, '') AS topics, status FROM consumers WHERE name = lower(?)
