UPDATE consumers SET topics = ?, status = ?, updatedby = ? WHERE name = lower(?)
