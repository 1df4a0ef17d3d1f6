// Stand-in for the outside request interpreter com.vmware.rlang (not served by any registry), written from its callers:
// it runs named SQL definitions over the program's SQLite database.
package com.vmware.rlang.compile;

import com.vmware.rlang.common.Enums.geRlangProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;

/**
 * Holds the definitions folder, the database and the connection limits. The definition of a
 * request is the SQL in &lt;definitions folder&gt;/&lt;version&gt;/&lt;request name&gt;.sql, read at each request.
 */
public class Interpreter {
	private static Interpreter _instance;

	private final Path moDefinitionsPath;
	private final String msSqliteDbPath;
	private final int miMaxDbConnections;
	private final int miMaxConnectionTimeSec;

	private Interpreter(Hashtable<String, String> properties) {
		moDefinitionsPath = Paths.get(properties.get(geRlangProperties.RlangPath.value()));
		msSqliteDbPath = properties.get(geRlangProperties.SqliteDbPath.value());
		miMaxDbConnections = Integer.parseInt(properties.get(geRlangProperties.MaxDbConnections.value()));
		miMaxConnectionTimeSec = Integer.parseInt(properties.get(geRlangProperties.MaxConnectionTime.value()));
	}

	/** The first call sets the interpreter up; later calls return it as it is. */
	public static synchronized Interpreter instance(Hashtable<String, String> properties) {
		if (_instance == null) {
			_instance = new Interpreter(properties);
		}
		return _instance;
	}

	public static synchronized Interpreter instance() {
		if (_instance == null) {
			throw new IllegalStateException("The interpreter is not set up");
		}
		return _instance;
	}

	public String getDefinition(String name, String version) throws IOException {
		try {
			return new String(Files.readAllBytes(moDefinitionsPath.resolve(version).resolve(name + ".sql")),
					StandardCharsets.UTF_8);
		} catch (NoSuchFileException e) {
			throw new IOException("No definition of request " + name + " version " + version + " in " + moDefinitionsPath);
		}
	}

	public String getSqliteDbPath() {
		return msSqliteDbPath;
	}

	public int getMaxDbConnections() {
		return miMaxDbConnections;
	}

	public int getMaxConnectionTimeSec() {
		return miMaxConnectionTimeSec;
	}
}
