package com.vmware.observability.common;

import com.vmware.stellar.common.Constants;
import com.vmware.stellar.db.SQLResult;
import com.vmware.stellar.db.Sqlite;

import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Process-wide singleton over the Sqlite helper. Every read and write here goes to
 * Constants.gsDefaultSqliteDbPath, except update(), which takes the path from its caller.
 */
public class Cache {

    private Sqlite mSqlite = Sqlite.getInstance();
    
    private static volatile Cache _instance;
    
    private static Log moLogger = LogFactory.getLog(Cache.class);

    
    private Cache() throws ClassNotFoundException {
    }

    public static Cache getInstance() throws ClassNotFoundException {
        
        if (_instance == null) {
            // The null test is repeated inside the lock so that two threads passing the outer test
            // together still create only one instance.
            synchronized (Cache.class) {
                if (_instance == null)
                    _instance = new Cache();
            }
        }
        return _instance;
    }
    
    /**
     * returns the corresponding value for a setting from db
     * 
     * @param key
     *            setting key from db whose value has to be read
     * @return <code>String</code> containing value string
     */
    public final String getStellarSetting(String key) throws SQLException {
        return mSqlite.getValue(Constants.gsDefaultSqliteDbPath,
                "stellarsettings", "value", "name", key);
    }

    /**
     * returns the corresponding value for a setting from db
     * 
     * @param key
     *            setting key from db whose value has to be read
     * @return <code>String</code> containing value string
     */
    public final String getObservabilitySetting(String key) throws SQLException {
            return mSqlite.getValue(Constants.gsDefaultSqliteDbPath,
                    "observabilitysettings", "value", "name", key);
    }

    /**
     * returns the location and mapping of a source stored in DB
     * 
     * @param source
     *            source whose mapping has to be loaded
     * @return <code>AbstractMap.SimpleEntry<String, String></code> containing
     *         location and mapping, or null if the source does not exist
     */
    public final AbstractMap.SimpleEntry<String, String> getSourceMapping(String source)
            throws SQLException {

        SQLResult result = null;
        try {

            // Only the first matching row is used. Column 0 becomes the key (location) and column
            // 1 the value (mapping).
            result = mSqlite.query(Constants.gsDefaultSqliteDbPath,
                    "SELECT location, mapping FROM source WHERE name "
                            + "= ?", (Object) source);

            if (!result.hasNext()) {
                return null;
            }

            ArrayList<String> row = result.next();

            return new AbstractMap.SimpleEntry<String, String>(row.get(0), row.get(1) );
        }finally{
            // Runs on the early null return as well, so the result is destroyed on every path.
            if(result!=null)
                result.destroy();
        }

    }
    
    /*
     * returns the list of applications(Java services) to be observed from DB
     */

    public HashSet<String> getJavaServices() throws SQLException {
        HashSet<String> services = new HashSet<String>();
        SQLResult result = null;
        try {
            // Rows with jmxPort 0 or negative are left out. The set collapses duplicate names.
            result = mSqlite.query(Constants.gsDefaultSqliteDbPath,
                    "SELECT name FROM services WHERE jmxPort > 0 ");
            while (result.hasNext()) {
                services.add(result.next().get(0));
            }
        } finally {
            if (result != null)
                result.destroy();
        }
        return services;
    }


    /**
     * returns the list of enabled metrics for a source
     * 
     * @param source
     *            source whose mapping has to be loaded
     * @return <code>HashSet<String></code> containing metric name
     */
    public final HashSet<String> getMetricsForSource(String source)
            throws SQLException {

        HashSet<String> metrics = new HashSet<String>();
        SQLResult result = null;
        try {
            // Only rows with status 1 count as enabled. The return inside the try still passes
            // through the finally below.
            result = mSqlite.query(Constants.gsDefaultSqliteDbPath,
                    "SELECT name FROM metrics WHERE source = ? AND "
                            + "status = 1", (Object) source);

            while (result.hasNext()) {
                metrics.add(result.next().get(0));
            }

            return metrics;
        }finally{
            if(result!=null)
                result.destroy();
        }

    }

    
    /**
     * returns the list of metric for a source for which enabling or updating is
     * done
     * 
     * @param source
     *            source whose mapping has to be loaded
     *        updateafter
     *            time stamp after which the list of enabled/disable metrics is retrieved 
     * @return <code>Hashtable<String, Integer></code> containing metric name and the
     *         status on the metric
     */
    public final Hashtable<String, Integer> getMetricsForSource(String source,
            String updateAfter) throws SQLException {

        Hashtable<String, Integer> metrics = new Hashtable<String, Integer>();
        SQLResult result = null;
        try {
            // updatedon and updateAfter are compared as text, so updateAfter must use the same
            // "yyyy-MM-dd HH:mm:ss" layout as the stored values.
            result = mSqlite.query(Constants.gsDefaultSqliteDbPath,
                    "SELECT name, status FROM metrics WHERE source = ? AND "
                            + "updatedon > ?", source, updateAfter);
            while (result.hasNext()) {
                ArrayList<String> row = result.next();
                // A later row with the same name overwrites an earlier one. A NULL status throws
                // NumberFormatException, and a NULL name throws NullPointerException because
                // Hashtable rejects null keys.
                metrics.put(row.get(0), Integer.parseInt(row.get(1)));
            }
        } finally {
            if (result != null)
                result.destroy();
        }
        return metrics;
    }

    
    /**
     * returns all services with the given status and their path to binary
     *        
     * @return <code>Hashtable<String, String></code> containing service name and pathtobinary
     */
    public final Hashtable<String, String> getServicesPathMap(String status)
            throws SQLException {

        Hashtable<String, String> servicesToPathMap = new Hashtable<String, String>();
        SQLResult result = null;
        try {
            result = mSqlite.query(Constants.gsDefaultSqliteDbPath,
                    "SELECT name, pathtobinary FROM services where "
                            + "status = ?", (Object) status);
            while (result.hasNext()) {
                ArrayList<String> row = result.next();
                // Hashtable rejects nulls, so a service with a NULL pathtobinary makes this put
                // throw NullPointerException.
                servicesToPathMap.put(row.get(0), row.get(1));
            }
        }finally{
            if(result != null)
                result.destroy();
        }

        return servicesToPathMap;
    }

    public HashMap<String, String> getJavaServicesJMXportMapping()
            throws SQLException {
        HashMap<String, String> services = new HashMap<String, String>();
        SQLResult result = null;
        try {
            result = mSqlite.query(Constants.gsDefaultSqliteDbPath,
                    "SELECT name, jmxPort FROM services WHERE jmxPort > 0 ");
            while (result.hasNext()) {
                ArrayList<String> row = result.next();
                // HashMap accepts nulls. The port is kept as the stored string, not parsed.
                services.put(row.get(0), row.get(1));
            }
        } finally {
            if (result != null)
                result.destroy();
        }
        return services;
    }
    
    
    /**
     * returns all services from servicehistory table which require to be restarted
     *        
     * @return <code>Hashtable<String, Integer></code> containing service name and current pid
     */
    public final Hashtable<String, Integer> getRestartRequestAfter(String servicename, String updateAfter)
            throws SQLException {

        Hashtable<String, Integer> serviceToPidTable = new Hashtable<String, Integer>();
        SQLResult result = null;
        try {
            // Because the query filters on one name, the table holds at most one key. If several
            // rows match, the last row's pid wins.
            result = mSqlite.query(Constants.gsDefaultSqliteDbPath,
                    "SELECT name,currentpid FROM servicehistory WHERE name "
                            + "= ? AND restarttime > ? AND status = 1", servicename, updateAfter);
            while (result.hasNext()) {
                ArrayList<String> row = result.next();
                serviceToPidTable.put(row.get(0), Integer.parseInt(row.get(1)));
            }
        }finally{
            if(result != null)
                result.destroy();
        }

        return serviceToPidTable;
    }
    
    
    
    /**
     * returns all services from servicehistory table which requires forced kill
     *        
     * @return <code>Hashtable<String, Integer></code> containing service name and pid to be killed
     */
    public final Hashtable<String, Integer> getForceKillList(String updateAfter)
            throws SQLException {

        Hashtable<String, Integer> serviceToPidTable = new Hashtable<String, Integer>();
        SQLResult result = null;
        try {
            // Covers every service with status 1 restarted after the cutoff. For a name with
            // several rows, the last row's pid is kept.
            result = mSqlite.query(Constants.gsDefaultSqliteDbPath,
                    "SELECT name,currentpid FROM servicehistory WHERE "
                            + "restarttime > ? AND status = 1", (Object) updateAfter);
            while (result.hasNext()) {
                ArrayList<String> row = result.next();
                serviceToPidTable.put(row.get(0), Integer.parseInt(row.get(1)));
            }
        }finally{
            if(result != null)
                result.destroy();
        }

        return serviceToPidTable;
    }

    
    /**
     * returns service if its restart is in progress
     *        
     * @return <code>Hashtable<String, Integer></code> containing service name and current pid
     */
    public final Hashtable<String, Integer> isRestartInProgress(String servicename)
            throws SQLException {

        Hashtable<String, Integer> serviceToPidTable = new Hashtable<String, Integer>();
        SQLResult result = null;
        try {
            // No time filter here: any status 1 row counts. An empty table means no restart is in
            // progress.
            result = mSqlite.query(Constants.gsDefaultSqliteDbPath,
                    "SELECT name,currentpid FROM servicehistory WHERE "
                            + "name = ?  AND status = 1", (Object) servicename);
            while (result.hasNext()) {
                ArrayList<String> row = result.next();
                serviceToPidTable.put(row.get(0), Integer.parseInt(row.get(1)));
            }
        }finally{
            if(result != null)
                result.destroy();
        }

        return serviceToPidTable;
    }
    
    
    /**
     * inserts a row into the servicehistory table
     *        
     * @return <code>Integer</code> always 0
     */
    public final Integer InsertIntoServiceHistoryTable(String servicename, String pid, String status)
    {
       try{
           // restarttime comes from SQLite's CURRENT_TIMESTAMP, which is UTC "YYYY-MM-DD
           // HH:MM:SS".
           mSqlite.execute(Constants.gsDefaultSqliteDbPath, 
                   "INSERT INTO servicehistory (name, currentpid, restarttime, status) VALUES (?,?,CURRENT_TIMESTAMP,?);" , servicename,pid,status);
    
       }catch(Exception e){
           // Failures are logged and swallowed. The caller gets 0 whether or not the row was
           // inserted.
           moLogger.error(e.getMessage(), e);
       }
    
       return 0;
    }
    
    
    
    /**
     * returns number of rows afftected in the servicehistory table
     *        
     * @return <code>Integer</code> number   
     */
    public final Integer UpdateServiceHistoryTable(String servicename, int oldpid, String status)
    {
       int Result = 0;
       try{
           // Returns whatever execute reports, or 0 when it throws. oldpid is bound as an int.
           Result = mSqlite.execute(Constants.gsDefaultSqliteDbPath, 
                   "UPDATE servicehistory SET status = ?, endtime = CURRENT_TIMESTAMP where name = ? AND currentpid = ? ;" , status, servicename, oldpid);
       }catch(Exception e){
           moLogger.error(e.getMessage(), e); 
       }
       return Result;
    }

    
    
    
    /**
     * updates the given columns of the rows in a table that match the given keys
     * @exception SQLException
     * @return Result
     */
    public final synchronized int update(String path, String table,
            String setcolumns[], String setvalues[], String keyColumns[],
            String keys[], String keyop[]) throws SQLException {
        // Example: table "t", setcolumns {a,b}, keyColumns {k}, keyop {"="} builds "UPDATE t SET a
        // = ? ,b =?  WHERE k=? ". Table names, column names and operators go into the text as
        // given, and only values are bound. setvalues must be at least as long as setcolumns, and
        // keys and keyop at least as long as keyColumns.
        StringBuilder sql = new StringBuilder();
        ArrayList<Object> params = new ArrayList<Object>();
        sql.append(String.format("UPDATE %s SET ", table));
        for (short len = 0; len < setcolumns.length; len++) {
            sql.append(setcolumns[len]
                    + " = ?"
                    + (len != setcolumns.length - 1 ? " ," : " "));
            // SET values are added before key values, matching the order of the placeholders.
            params.add(setvalues[len]);
        }
        // With an empty keyColumns, the statement ends in a bare WHERE and SQLite rejects it.
        sql.append(" WHERE ");
        for (short len = 0; len < keyColumns.length; len++) {
            sql.append(keyColumns[len]
                    + keyop[len]
                    + "?"
                    + (len != keyColumns.length - 1 ? " AND " : " "));
            params.add(keys[len]);
        }
        return mSqlite.execute(path, sql.toString(), params.toArray());
    }
    
    /**
     * Returns a count of services that are being observed currently
     * @param status, only count services with this status (to be marked as being observed)
     * @exception SQLException, which has to be handled by the calling function
     * @return Result
     */
    public final short getServicesCount(String status) throws SQLException {

        SQLResult result = null;
        try {
            result = mSqlite.query(Constants.gsDefaultSqliteDbPath,
                    "SELECT count(name) FROM services where " + "status = ?",
                    (Object) status);
            // count() always returns one row, so this branch only guards an empty result.
            if (!result.hasNext()) {
                return 0;
            }
            ArrayList<String> row = result.next();
            
           // A count above 32767 makes parseShort throw NumberFormatException.
           return  Short.parseShort(row.get(0));    
        } finally {
            if(result != null)
                result.destroy();
        }

    }
    
    /**
     * store query value in the database             
     * @return <code>Integer</code> always 0
     */
public final Integer insertIntoObserverValuesTable(String servicename, String metricname, 
              double metricvalue, double factor)
  {
     try{
       // updatedon is set by SQLite in UTC. Failures are logged and swallowed, and the caller
       // always gets 0.
       mSqlite.execute(Constants.gsDefaultSqliteDbPath, 
                "INSERT INTO observervalues (servicename, "
              + "metricname, metricvalue, factor, updatedon)VALUES (?,?,?,?,CURRENT_TIMESTAMP);",
                servicename, metricname, metricvalue, factor);
    
       }catch(Exception e){
            moLogger.error(e.getMessage(), e);
    
       }
       return 0;

   }

    /**
     * Returns a count of cgroups that are assigned with a service currently
     * @param status, only count cgroups marked as is associatedServices.
     * @exception SQLException, which has to be handled by the calling function
     * @return Result
     */
    public final short getCgroupCount(String status, String state)
            throws SQLException {

        SQLResult result = null;
        try {
            // count(DISTINCT) counts each cgroup once and ignores NULL cgroupName values.
            result = mSqlite
                    .query(Constants.gsDefaultSqliteDbPath,
                            "SELECT count(DISTINCT cgroupName) FROM services where "
                                    + "status=? AND state=?", status, state);
            if (!result.hasNext()) {
                return 0;
            }
            ArrayList<String> row = result.next();

            return Short.parseShort(row.get(0));
        } finally {
            if (result != null)
                result.destroy();
        }

    }

    /**
     * Returns a list of unique cgroups that are added to service table.
     * 
     * @return <code>HashSet<String></code> containing cgroup name
     */
    public final HashSet<String> getCgroupNamesFromServices(String status, String state)
            throws SQLException {

        HashSet<String> cgroupNames = new HashSet<String>();
        SQLResult result = null;
        try {
            result = mSqlite.query(Constants.gsDefaultSqliteDbPath,
                    "SELECT DISTINCT cgroupName FROM services WHERE status = ?"
                            + " AND cgroupName IS NOT NULL AND state = ?", status, state);
            while (result.hasNext()) {
                cgroupNames.add(result.next().get(0));
            }
        } finally {
            if (result != null)
                result.destroy();
        }
        return cgroupNames;
    }
}
