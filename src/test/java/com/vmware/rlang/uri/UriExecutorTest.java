package com.vmware.rlang.uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.vmware.rlang.common.Enums.geDefinitionType;
import com.vmware.rlang.common.Enums.geRlangProperties;
import com.vmware.rlang.compile.Interpreter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.Hashtable;

import org.junit.Test;

/**
 * The request interpreter the providers run on: binding of the JSON arguments, the answers of a get
 * and of a write, and the limit on executors.
 */
public class UriExecutorTest {
	@Test
	public void bindsArgumentsInOrderAndAnswersAsTheProvidersRead() throws Exception {
		Path dir = Files.createTempDirectory("rlang");
		Files.createDirectories(dir.resolve("1"));
		Files.write(dir.resolve("1/put.sql"), "INSERT OR IGNORE INTO t(name, value, n) VALUES(?, ?, ?)".getBytes());
		Files.write(dir.resolve("1/get.sql"), "SELECT name AS Name, value, n FROM t WHERE name = ? OR name = ?".getBytes());
		String db = dir.resolve("t.db").toString();
		DriverManager.getConnection("jdbc:sqlite:" + db).createStatement()
				.execute("CREATE TABLE t(name TEXT PRIMARY KEY, value TEXT, n INTEGER)");
		Hashtable<String, String> properties = new Hashtable<>();
		properties.put(geRlangProperties.RlangPath.value(), dir.toString());
		properties.put(geRlangProperties.SqliteDbPath.value(), db);
		properties.put(geRlangProperties.MaxDbConnections.value(), "1");
		properties.put(geRlangProperties.MaxConnectionTime.value(), "1");
		Interpreter.instance(properties);
		UriExecutorPool pool = UriExecutorPool.instance();
		UriExecutor executor = pool.acquire();

		assertEquals("true", executor.processRequest("put", "[\"a\\\"b\",null,\"2\"]", "1", geDefinitionType.put));
		assertEquals("false", executor.processRequest("put", "[\"a\\\"b\",\"x\",\"3\"]", "1", geDefinitionType.put));
		assertEquals("[{\"name\":\"a\\\"b\",\"value\":null,\"n\":2}]",
				executor.processRequest("get", "[\"none\",\"a\\\"b\"]", "1", geDefinitionType.get));
		assertEquals("", executor.processRequest("get", "[\"none\",\"other\"]", "1", geDefinitionType.get));
		assertThrows(Exception.class, () -> executor.processRequest("get", "[]", "2", geDefinitionType.get));
		assertThrows(Exception.class, pool::acquire);
		pool.release(executor);
		pool.release(pool.acquire());
	}
}
