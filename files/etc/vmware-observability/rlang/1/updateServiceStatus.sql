UPDATE services SET status = ?, updatedby = ? WHERE name = ?
