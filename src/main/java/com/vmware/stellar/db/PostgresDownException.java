/*
 * Checked exception that ends a queue replay when PostgreSQL is unreachable or SQLite fails.
 */
package com.vmware.stellar.db;

public class PostgresDownException extends Exception {
	
	public PostgresDownException (String msg) {
		super(msg);
	}

}
