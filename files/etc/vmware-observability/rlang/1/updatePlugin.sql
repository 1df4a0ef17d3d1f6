INSERT INTO plugin(json, name, version, deleted, updatedby) VALUES(?, ?, 1, 0, 'root') ON CONFLICT(name) DO UPDATE SET json = excluded.json, deleted = 0
