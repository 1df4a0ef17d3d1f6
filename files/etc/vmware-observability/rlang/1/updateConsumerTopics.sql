UPDATE consumers SET topics = ?, updatedby = ? WHERE name = lower(?)
