INSERT OR IGNORE INTO consumers(name, topics, status, updatedby) VALUES(lower(?), ?, ?, ?)
