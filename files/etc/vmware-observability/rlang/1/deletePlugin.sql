UPDATE plugin SET json = ?, deleted = ? WHERE name = ?
