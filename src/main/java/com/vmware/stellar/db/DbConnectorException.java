/*
 * Checked exception for connector failures such as a missing connection, missing arguments or
 * malformed SQL.
 */
package com.vmware.stellar.db;

public class DbConnectorException extends Exception{
	
	public DbConnectorException(String msg){
		super(msg);
	}
	
}
