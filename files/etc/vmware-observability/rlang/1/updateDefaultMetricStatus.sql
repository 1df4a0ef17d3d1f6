UPDATE metrics SET status = ?, updatedby = ?, updatedon = CURRENT_TIMESTAMP WHERE name = ?
