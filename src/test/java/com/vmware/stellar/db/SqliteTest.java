/*
 * Exercises two database helpers: the Sqlite singleton, which takes the database file on each
 * call, and SqliteConnector, which is bound to one file. It covers parameter binding, affected-row
 * counts, single- and multi-column lookups, and use after close.
 */
package com.vmware.stellar.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.sql.ResultSet;

import org.junit.Test;

public class SqliteTest {

	@Test
	public void bindsParametersAndCopiesRows() throws Exception {
		String db = File.createTempFile("sqlite", ".db").getPath();
		Sqlite sqlite = Sqlite.getInstance();
		sqlite.execute(db, "CREATE TABLE services(name TEXT, status INTEGER, restartcmd TEXT)");
		// The six parameters fill the two tuples in order, and the returned count is the number of
		// rows inserted.
		assertEquals(2, sqlite.execute(db, "INSERT INTO services VALUES(?,?,?),(?,?,?)", "a", 1, "start a", "b", 0, "start b"));

		assertEquals("start b", sqlite.getValue(db, "services", "restartcmd", "name", "b"));
		assertNull(sqlite.getValue(db, "services", "restartcmd", "name", "c"));
		// The return columns come first, then the where-columns paired with their values; only row
		// a has status 1.
		SQLResult result = sqlite.getValues(db, "services", new String[] {"name", "restartcmd"}, new String[] {"name", "status"}, new String[] {"a", "1"});
		assertEquals("[a, start a]", result.next().toString());
		assertFalse(result.hasNext());
		assertEquals(1, sqlite.execute(db, "UPDATE services SET status=? WHERE name=?", 1, "b"));
		// After the update both rows have status 1, and the count comes back as text.
		assertEquals("2", sqlite.query(db, "SELECT count(*) FROM services WHERE status=?", 1).next().get(0));
	}

	@Test
	public void connectorReconnectsAfterClose() throws Exception {
		SqliteConnector connector = new SqliteConnector(File.createTempFile("connector", ".db").getPath());
		connector.execute("CREATE TABLE queue(_id INTEGER PRIMARY KEY, _query TEXT)");
		// Both execute and query after close must open the file again.
		connector.close();
		assertEquals(1, connector.execute("INSERT INTO queue(_query) VALUES(?)", "select 1"));
		connector.close();
		ResultSet rows = connector.query("SELECT _query FROM queue WHERE _id=?", 1);
		rows.next();
		assertEquals("select 1", rows.getString(1));
	}
}
