DELETE FROM consumers WHERE name = lower(?)
