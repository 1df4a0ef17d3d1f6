/*
 * Provides one lazily created, shared Cache, using double-checked locking on a volatile field,
 * that wraps the Sqlite helper and answers setting lookups from the value column of the
 * stellarsettings table, matched by name.
 */
package com.vmware.stellar.common;

import com.vmware.stellar.db.Sqlite;

import java.sql.SQLException;

public final class Cache {
    private static volatile Cache _instance;
    private Sqlite mSqlite;

    public static Cache getInstance() throws ClassNotFoundException{
        if (_instance == null) {
            synchronized (Cache.class) {
                if (_instance == null) {
                    _instance = new Cache();
                }
            }
        }
        return _instance;
    }

    protected Cache() throws ClassNotFoundException{
        mSqlite = Sqlite.getInstance();
    }

    public final String getStellarSetting(String key) throws SQLException{
        // Reads the non-final default database path on each call, so reassigning that path
        // redirects later lookups.
        return mSqlite.getValue(Constants.gsDefaultSqliteDbPath,
                "stellarsettings",
                "value",
                "name",
                key);
    }
}
