UPDATE consumers SET status = ?, updatedby = ? WHERE name = lower(?)
