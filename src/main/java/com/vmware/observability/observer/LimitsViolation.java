/*
 * Watches resident-memory readings and emits a health message on the "observer" topic when a
 * service stays over its memory limit. On start it loads each service's limit from the
 * servicelimits table, reads the knowledge window length from the observability settings and the
 * system page size. Each message is converted from pages to MiB, and readings at or above the
 * service's scaling threshold feed a per-service Knowledge object, which is created on the first
 * such reading and dropped once it reports isOver or unwatch.
 */
package com.vmware.observability.observer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.observability.common.Cache;
import com.vmware.observability.observer.knowledge.Knowledge;
import com.vmware.stellar.common.Constants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.db.SQLResult;
import com.vmware.stellar.db.Sqlite;
import com.vmware.stellar.plugin.Daemon;
import com.vmware.stellar.subprocess.SubProcess;

import java.sql.SQLException;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LimitsViolation extends Daemon {

    /**
     * Window length passed to every new Knowledge; stays 0 until onStart reads the
     * knowledge.window.secs setting.
     */
    private int                                                         miWindowSize                                = 0;

    private Double                                                      mdValue                                     = 0d;
    private SimpleEntry<Double, Double>                                 moEntry                                     = null;

    private Sqlite                                                      moSqlite;
    private JsonParser                                                  moParser;
    private JsonObject                                                  moObject;
    private JsonObject                                                  moKVMap;
    private Knowledge                                                   moKnowledge;

    private String                                                      msService;
    private HashMap<String, Knowledge>                                  mhmKnowledge;
    /**
     * Service name to (scaling threshold, limit); the threshold is 90% of the stored limit, so a
     * limit of 500 gives (450.0, 500.0).
     */
    private HashMap<String, SimpleEntry<Double, Double>>                mhmServiceLimits;

    private static Log mLogger = LogFactory.getLog(LimitsViolation.class);

    /**
     * Bytes per memory page, used to turn the resident page count into bytes.
     */
    private int miPageSizeInBytes;

    public LimitsViolation() {
        super(mLogger);
        moKVMap = null;
        moObject = null;
        msService = null;
        moKnowledge = null;
        moParser = new JsonParser();
        mhmKnowledge = new HashMap<String, Knowledge>();
        mhmServiceLimits = new HashMap<String, SimpleEntry<Double, Double>>();
    }

    @Override
    public boolean onStart() throws Exception {
        moSqlite = Sqlite.getInstance();
        // moSqlite must be assigned first because loadServiceLimits queries through it.
        loadServiceLimits();
        miWindowSize = Integer.parseInt( Cache.getInstance().getObservabilitySetting("knowledge.window.secs") );
        SubProcess  subProcess = new SubProcess();
        // The getconf output ends with a newline, so it is trimmed before parseInt.
        miPageSizeInBytes = Integer.parseInt( subProcess.execute(new String[] { "/bin/bash", "-c", "getconf PAGE_SIZE" }).trim() );
        return true;
    }

    @Override
    public void onStop() throws Exception {
        miWindowSize = 0;
        mdValue = 0.0d;
        moEntry = null;
        moKVMap = null;
        moObject = null;
        moParser = null;
        msService = null;
        moKnowledge = null;
        mhmKnowledge = null;
        mhmServiceLimits = null;
    }

    @Override
    public void deflate() throws Exception {

    }

    @Override
	protected void execute() throws Exception {
	}

	@Override
    protected void execute(Message message) throws Exception {
        moObject = (JsonObject)moParser.parse(message.getMessage());
        // Only the first key of the message object is read, and it is taken as the service name.
        msService = moObject.keySet().toArray()[0].toString();
        // Services without a loaded limit are ignored entirely.
        if( mhmServiceLimits.containsKey( msService ) ) {
            moEntry = mhmServiceLimits.get( msService );
            moKVMap = moObject.get(msService).getAsJsonObject();
            // resident pages converted to MiB
            mdValue = ( moKVMap.get("resident").getAsDouble() * miPageSizeInBytes ) / 1024d / 1024d;
            // With a limit of 500, a reading of 449 MiB is skipped and leaves any existing
            // Knowledge untouched, while 450 MiB is inserted.
            if( mdValue >= moEntry.getKey() ) { //scalingThreshold
                if( !mhmKnowledge.containsKey( msService ) ) {
                    // Arguments are the window length, the limit and the scaling threshold, in
                    // that order.
                    mhmKnowledge.put( msService, new Knowledge(miWindowSize, moEntry.getValue(), moEntry.getKey()) );
                }
                moKnowledge = mhmKnowledge.get( msService );
                moKnowledge.insert( mdValue );
                if( moKnowledge.isOver() ) {
                    postMessage( new Message() {{
                        setTopics( "observer" );
                        setProducer( "LimitsViolation" );
                        // Status 0, factor 100, pid "-1" and action 1 are fixed in every violation
                        // message; only the service name varies.
                        setMessage( String.format( "{ \"%s\" : {\"serviceName\" : \"%s\", \"pid\" : \"-1\", \"status\" : %d,\"factor\" : %d, \"metricType\" : \"Health\", \"action\" : 1} }", msService, msService, 0 , 100 )  );
                    }});
                    // Dropping the Knowledge means the next reading over the threshold starts a
                    // fresh window.
                    mhmKnowledge.remove( msService );
                    moKnowledge = null;
                    message = null;
                } else if( moKnowledge.unwatch()) {
                    mhmKnowledge.remove( msService );
                    moKnowledge = null;
                    message = null;
                }
            }
        }
    }

    @Override
    public void register() throws Exception {

    }

    @Override
    public void unregister() throws Exception {

    }

    @Override
    public void cleanup() throws Exception {

    }

    private void loadServiceLimits() throws SQLException {
        // Only rows with a threshold above -1 are loaded, and the map is cleared first so a reload
        // replaces the old limits.
        SQLResult result =  moSqlite.query( Constants.gsDefaultSqliteDbPath, "SELECT name, threshold FROM servicelimits WHERE threshold > -1", new Object[] {} );
        mhmServiceLimits.clear();
        while( result.hasNext() ) {
            ArrayList<String> row = result.next();
            // Column 0 is the service name and column 1 the limit, parsed as a double twice to
            // build the entry.
            mhmServiceLimits.put(
                row.get(0),
                new SimpleEntry<Double, Double>( Double.parseDouble( row.get(1) ) * 0.9, Double.parseDouble( row.get(1) ) )
            );
        }

    }

}
