// Stand-in for the outside request interpreter com.vmware.rlang (not served by any registry), written from its callers:
// it runs named SQL definitions over the program's SQLite database.
package com.vmware.rlang.common;

public class Enums {
	/** How a request runs: a get answers rows, the others answer whether they changed a row. */
	public enum geDefinitionType {
		get, put, patch, delete
	}

	/** The keys of the properties Interpreter.instance takes. */
	public enum geRlangProperties {
		MaxDbConnections("maxDbConnections"),
		MaxConnectionTime("maxConnectionTimeSec"),
		RlangPath("rlangPath"),
		SqliteDbPath("sqliteDbPath");

		private final String msValue;

		geRlangProperties(String value) {
			msValue = value;
		}

		public String value() {
			return msValue;
		}
	}
}
