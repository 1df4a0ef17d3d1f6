// Stand-in for the outside request interpreter com.vmware.rlang (not served by any registry), written from its callers:
// it runs named SQL definitions over the program's SQLite database.
package com.vmware.rlang.uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.rlang.common.Enums.geDefinitionType;
import com.vmware.rlang.compile.Interpreter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;

/** Runs one request at a time over its own connection to the database. */
public class UriExecutor {
	private final Interpreter moInterpreter;

	UriExecutor(Interpreter interpreter) {
		moInterpreter = interpreter;
	}

	/**
	 * Runs the definition of the request name with the values of the JSON array bound in order. A
	 * get answers a JSON array of row objects keyed by lower-case column label, or "" when there is
	 * no row; the others answer "true" when they changed a row, else "false".
	 */
	public String processRequest(String name, String jsonArgs, String version, geDefinitionType type) throws Exception {
		String sql = moInterpreter.getDefinition(name, version);
		JsonArray args = JsonParser.parseString(jsonArgs).getAsJsonArray();
		Properties properties = new Properties();
		properties.setProperty("busy_timeout", String.valueOf(moInterpreter.getMaxConnectionTimeSec() * 1000));
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + moInterpreter.getSqliteDbPath(), properties);
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < args.size(); i++) {
				statement.setObject(i + 1, args.get(i).isJsonNull() ? null : args.get(i).getAsString());
			}
			if (type != geDefinitionType.get) {
				return String.valueOf(statement.executeUpdate() > 0);
			}
			try (ResultSet rows = statement.executeQuery()) {
				JsonArray result = toJson(rows);
				return result.size() == 0 ? "" : result.toString();
			}
		}
	}

	private static JsonArray toJson(ResultSet rows) throws SQLException {
		JsonArray result = new JsonArray();
		ResultSetMetaData meta = rows.getMetaData();
		while (rows.next()) {
			JsonObject row = new JsonObject();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				Object value = rows.getObject(i);
				String label = meta.getColumnLabel(i).toLowerCase();
				if (value instanceof Number) {
					row.addProperty(label, (Number) value);
				} else {
					row.addProperty(label, value == null ? null : value.toString());
				}
			}
			result.add(row);
		}
		return result;
	}
}
