/*
 * Checks that PostgresConnector, while its server is stopped, queues each statement in the SQLite
 * file named by backupSqlitePath, with the parameters written in as literals. After a restart the
 * queue must empty and the server must hold the queued rows before the new ones. The test reads
 * the DDL_BACKUP and DDL_BACKUP_FAILED tables itself over JDBC.
 */
package com.vmware.stellar.db;

import static org.junit.Assert.assertEquals;

import com.vmware.stellar.common.Constants;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * The PostgreSQL server of /etc/vmware-vpx/vcdb.java.properties is stopped and started again
 * (with pg_ctlcluster, as root) around the statements.
 */
public class PostgresConnectorTest {

	private static void cluster(String action) throws Exception {
		// awk picks the cluster whose third column, the port, is 5432 and prints the version and
		// name that pg_ctlcluster needs; bash is required for the $( ) and the pipe.
		String cmd = "pg_ctlcluster $(pg_lsclusters -h | awk '$3==5432{print $1, $2}') " + action;
		assertEquals(0, new ProcessBuilder("/bin/bash", "-c", cmd).inheritIO().start().waitFor());
	}

	private static List<String> rows(String url, Properties props, String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection c = props == null ? DriverManager.getConnection(url) : DriverManager.getConnection(url, props);
				ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next())
				rows.add(rs.getString(1));
		}
		return rows;
	}

	@Test
	public void queuesWhileDownAndReplaysInOrderWhenBack() throws Exception {
		Properties props = new Properties();
		props.load(new FileReader(Constants.gsDefaultVcdbPropsPath));
		File queue = new File(Files.createTempDirectory("pgqueue").toFile(), "queue.db");
		props.setProperty("backupSqlitePath", queue.getPath());
		PostgresConnector conn = new PostgresConnector(props);
		conn.execute("DROP TABLE IF EXISTS queue_test");
		conn.execute("CREATE TABLE queue_test(seq serial, id int, name text)");
		String insert = "INSERT INTO queue_test(id, name) VALUES (?, ?)";
		String sqlite = "jdbc:sqlite:" + queue;
		cluster("stop");
		try {
			conn.execute(insert, 1, "it's");
			conn.execute(insert, 2, "b");
			// Parameters are inlined as SQL literals in call order, with the quote doubled, so
			// it's becomes 'it''s'.
			assertEquals("[INSERT INTO queue_test(id, name) VALUES (1, 'it''s'), INSERT INTO queue_test(id, name) VALUES (2, 'b')]",
					rows(sqlite, null, "SELECT _ddlQuery FROM DDL_BACKUP ORDER BY _id").toString());
		} finally {
			// Restarting in finally keeps a failed assertion from leaving the server down.
			cluster("start");
		}
		conn.execute(insert, 3, "c");
		conn.execute(insert, 4, "d");
		assertEquals("[]", rows(sqlite, null, "SELECT _ddlQuery FROM DDL_BACKUP").toString());
		assertEquals("[]", rows(sqlite, null, "SELECT _ddlQuery FROM DDL_BACKUP_FAILED").toString());
		// The PostgreSQL driver takes the user name from a user property, while the properties
		// file calls it username.
		props.setProperty("user", props.getProperty("username"));
		// The serial seq column shows arrival order: 1 and 2 from the queue come before 3 and 4.
		assertEquals("[1 it's, 2 b, 3 c, 4 d]", rows(props.getProperty("url"), props,
				"SELECT id || ' ' || name FROM queue_test ORDER BY seq").toString());
		conn.close();
	}
}
