/*
 * Runs as a daemon that restarts, starts or stops host services when the observer plugin asks it
 * to, using systemctl or service-control shell commands. Each "remediation" message is a JSON
 * object that maps service names to an object holding an "op" index. processRequest classifies
 * each service, and performAction skips duplicate requests before launching the command without
 * waiting for it. Every later message first triggers checkTaskStatus, which polls the status of
 * each pending service and publishes and stores the outcome once it matches or gives up. All these
 * methods share svcDetails, so msCurrentServiceName must be set before any step that reads it.
 */
package com.vmware.observability.collecter;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.observability.common.MessageConstants;
import com.vmware.observability.observer.ObserverUtils;
import com.vmware.stellar.common.Constants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.common.Settings;
import com.vmware.stellar.db.DbConnectorException;
import com.vmware.stellar.db.SqliteConnector;
import com.vmware.stellar.plugin.Daemon;
import com.vmware.stellar.subprocess.SubProcess;
import com.vmware.stellar.subprocess.SubProcessException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.logging.LogFactory;

public class ServiceControlPlugin extends Daemon
{
    /**
     * One Gson instance serves all publishes; it turns the reused metric map into a JSON tree.
     */
    private static final Gson moGsonobj = new Gson();
    /**
     * Reloaded by readPluginSetting at the start of each performAction, which must run before
     * isDupOperation reads "timeWindow" from it.
     */
    private static Settings moObsProperties;

    public ServiceControlPlugin()
    {
        // The static initializer at the end of the class assigns ObserverUtils.mLogger during
        // class initialization, which happens before this constructor runs, so the logger passed
        // here is already set.
        super( ObserverUtils.mLogger );
    }

    @Override
    public void register()
    {
        ObserverUtils.mLogger.info( LogMessageConstants.gsLogInvokingRegister );
    }

    @Override
    public void unregister()
    {
        ObserverUtils.mLogger.info( LogMessageConstants.gsLogInvokingUnRegister );
    }

    @Override
    public void cleanup()
    {
        ObserverUtils.mLogger.info( LogMessageConstants.gsLogInvokingCleanup );
    }

    /**
     * Opens the SQLite file at a fixed path and returns false on failure, so onStart reports the
     * failure. No table is created here, though insertIntoDatabase and isDupOperation both use
     * SERVICECONTROL_PLUGIN_DATA.
     */
    private boolean initialiseDatabase()
    {
        try
        {
            moDbConnector = new SqliteConnector( "/storage/db/serviceControlPlugin.db" );
            return true;
        }
        catch( SQLException | DbConnectorException e )
        {
            ObserverUtils.mLogger.error( String.format( MessageConstants.gsObsDbInitException, e.getLocalizedMessage() ), e );
        }
        return false;
    }

    @Override
    public boolean onStart()
    {
        ObserverUtils.mLogger.info( LogMessageConstants.gsLogInvokingStart );
        return initialiseDatabase();
    }

    @Override
    public void onStop() throws SQLException {
        ObserverUtils.mLogger.info( LogMessageConstants.gsLogInvokingStop );
        // The connector stays null if onStart failed to open the database, so this check avoids
        // closing nothing.
        if ( moDbConnector != null )
        {
            moDbConnector.close();
        }
    }

    @Override
    public void execute() {}

    @Override
    public void deflate()
    {
        ObserverUtils.mLogger.info( LogMessageConstants.gsLogInvokingDeflate );
    }

    /**
     * Reads properties from a fixed root path into a fresh Settings object that replaces the
     * static one. A missing file makes the stream constructor throw an IOException, which
     * performAction catches and logs.
     */
    public void readPluginSetting() throws Exception
    {
        try ( final InputStream inputStream = new FileInputStream( new File( "/observability.properties" ) ) )
        {
            if ( inputStream == null )
            {
                throw new ExceptionInInitializerError( MessageConstants.gsFailedToLoadJmxProperties );
            }

            moObsProperties = new Settings();
            moObsProperties.readFrom( inputStream );
        }
    }

    /**
     * Starts the command, then marks the same JsonObject from the incoming message with its
     * service type and a zero retry count. It files that object under the current service name,
     * replacing any older pending entry for that name.
     */
    private void executeCommandAsync( TypeOfService serviceType, JsonObject serviceInfo, StringBuilder command ) throws IOException
    {
        // The template is copied so that formatting the third element never alters the shared
        // constant.
        final String cmd[] = Arrays.copyOf( Constants.gsCommandTemplate, Constants.gsCommandTemplate.length );
        // The third element serves as a format string, and the command text is its argument.
        cmd[2] = String.format( cmd[2], command );

        executeSubprocessAsync(cmd);


        //Add the request to key value pair list, it is later checked  whether the message state = requested state
        serviceInfo.addProperty( "serviceType", serviceType.toString() );
        serviceInfo.addProperty( "retryCount", 0 );

        pendingRequests.put(svcDetails.msCurrentServiceName, serviceInfo);


    }

    private void executeSubprocessAsync( final String[] command ) throws IOException
    {
        // The process is neither awaited nor read, so its exit status is unknown here;
        // checkTaskStatus later infers success by polling.
        final ProcessBuilder processBuilder = new ProcessBuilder( command );
        processBuilder.start();
    }

    /**
     * The fields are filled first because publishToEventBus and insertIntoDatabase both read only
     * svcDetails.
     */
    private void setGlobalParamsAndLogData( final String serviceName, final long opDuration, final String opStatus,
                                            final String op, final int retryCount, final long stime )
    {
        svcDetails.msCurrentServiceName = serviceName;
        svcDetails.mlOpDuration = opDuration;
        svcDetails.msOpStatus = opStatus;
        svcDetails.msOp = op;
        svcDetails.miRetryCount = retryCount;
        svcDetails.mllastStartTime = stime;
        publishToEventBus();
        insertIntoDatabase();
    }

    /**
     * Walks the map through an explicit iterator so that finished entries can be removed mid-loop
     * without a ConcurrentModificationException. Each entry's requested op is compared against the
     * live status.
     */
    private void checkTaskStatus() throws InterruptedException, IOException, SubProcessException
    {
        final Iterator<Entry<String, JsonObject> > request = pendingRequests.entrySet().iterator();
        while(request.hasNext())
        {
            final Entry<String, JsonObject> entry = request.next();
            final String serviceName = entry.getKey();
            final JsonObject jOb = entry.getValue().getAsJsonObject();

            TypeOfService serviceType;
            serviceType = TypeOfService.valueOf(jOb.get("serviceType").getAsString());
            // Ops travel as State ordinals; for example, 2 maps to RESTART. An index outside the
            // enum throws and propagates to execute.
            final String op = State.values()[jOb.get("op").getAsInt()].toString();
            final int retryCount = jOb.get( "retryCount" ).getAsInt();
            // A restart is done once the service runs again.
            if((op.equals( State.RESTART.name() ) ? State.START.name() : op).equalsIgnoreCase( getServiceStatus(serviceName, serviceType)) )
            {
                //Remove the Entry from Map
                setGlobalParamsAndLogData(serviceName, 0, "Success", op, retryCount, System.currentTimeMillis());
                request.remove();
            }
            else if ( retryCount < 3 )
            {
                // The count grows on each mismatched poll: 0, 1, 2, 3. An entry already at 3 that
                // still mismatches is marked Fail, so a service gets four status checks, one per
                // incoming message.
                jOb.addProperty( "retryCount", retryCount + 1 );
                // jOb is the stored object itself; setValue simply stores it again.
                entry.setValue( jOb );
            }
            else
            {
                setGlobalParamsAndLogData( serviceName, 0, "Fail", op, retryCount, System.currentTimeMillis() );
                request.remove();
            }
        }
    }


    /**
     * Runs the status command synchronously and maps its text to a State name. For example,
     * systemctl is-active printing "active" gives START, and any output not recognised gives
     * PENDING.
     */
    private String getServiceStatus( final String serviceName, final TypeOfService serviceType ) throws InterruptedException, IOException, SubProcessException
    {
        final StringBuilder command = new StringBuilder();

        switch( serviceType )
        {
            case systemdService:
                command.append( SystemdOp.STATUS.getOp() ).append( quoteShellArgument( serviceName ) );
                break;
            case vmonService:
                command.append( VmonOp.STATUS.getOp() ).append( quoteShellArgument( serviceName ) );
                break;
            default:

        }

        final String out = executeSubProcess( command );

        // "active" is matched with equalsIgnoreCase rather than contains, so "inactive" does not
        // count as running.
        if ( out.equalsIgnoreCase( "active" ) || out.toLowerCase().contains( "running" ) )
        {
            return State.START.name();
        }
        else if ( out.equalsIgnoreCase( "inactive" ) || out.toLowerCase().contains( "stopped" ) )
        {
            return State.STOP.name();
        }
        else if (out.equalsIgnoreCase( "failed" ))
        {
            return State.FAIL.name();
        }
        else
        {
            return State.PENDING.name();
        }
    }

    /**
     * The six values are bound to the placeholders in column order. SQL failures are only logged,
     * after the result has already been published.
     */
    private void insertIntoDatabase()
    {
        try
        {
            moDbConnector.execute( "REPLACE INTO SERVICECONTROL_PLUGIN_DATA"
                            + " (_servicename, _op, _retryCount, _opDuration, _lastStartTime, _opStatus) VALUES (?,?,?,?,?,?)",
                    svcDetails.msCurrentServiceName, svcDetails.msOp, svcDetails.miRetryCount,
                    svcDetails.mlOpDuration, svcDetails.mllastStartTime, svcDetails.msOpStatus );
        }
        catch( SQLException | DbConnectorException e )
        {
            ObserverUtils.mLogger.error( String.format( MessageConstants.gsObsErrorRestart, svcDetails.msCurrentServiceName ), e );
        }
    }

    /**
     * Converts json string to json object.
     *
     * @param message
     *            message in the form of json string.
     * @return JsonObject
     */
    private JsonObject getJSONObject( final String message )
    {
        // Input that is not a JSON object makes getAsJsonObject throw, and the exception reaches
        // execute through processRequest.
        final JsonParser moJsonParser = new JsonParser();
        return moJsonParser.parse( message ).getAsJsonObject();
    }

    /**
     * The fixed vmon list is checked first. Otherwise any systemctl status output other than
     * "unknown" counts as systemd. userService is never returned here.
     */
    private TypeOfService checkServiceType() throws InterruptedException, IOException, SubProcessException
    {
        //check for VMON Service
        if( vmonServiceList.contains( svcDetails.msCurrentServiceName) )
        {
            return TypeOfService.vmonService;
        }
        //check for SystemdService
        else if( !"unknown".equalsIgnoreCase( checkForUnknownService() ) )
        {
            return TypeOfService.systemdService;
        }
        else
        {
            return TypeOfService.unknownService;
        }
    }

    /* Checks for-->systemd type of service. */
    private String checkForUnknownService() throws InterruptedException, IOException, SubProcessException
    {
        final StringBuilder command = new StringBuilder();
        command.append( SystemdOp.STATUS.getOp() ).append( quoteShellArgument( svcDetails.msCurrentServiceName ) );
        return executeSubProcess( command );
    }

    /**
     * Wraps the value in single quotes and rewrites each embedded quote as close-escape-reopen, so
     * a'b becomes 'a'\''b' and reaches the shell as one literal word.
     */
    private static String quoteShellArgument( final String value )
    {
        return "'" + value.replace( "'", "'\\''" ) + "'";
    }

    /**
     * Runs synchronously and keeps the output in svcDetails.moOutput as well as returning it. It
     * also echoes the built command to standard output.
     */
    private String executeSubProcess( final StringBuilder command ) throws SubProcessException, IOException, InterruptedException
    {
        final SubProcess subprocess = new SubProcess();
        final String cmd[] = Arrays.copyOf( Constants.gsCommandTemplate, Constants.gsCommandTemplate.length );
        cmd[2] = String.format( cmd[2], command );
        System.out.println(Arrays.toString(cmd));
        svcDetails.moOutput = subprocess.execute( cmd );
        return svcDetails.moOutput;
    }

    /**
     * Returns true when the request should be skipped. Unknown services are never treated as
     * duplicates. A service counts as a duplicate when its status is still PENDING or already
     * equals the requested op; for example, START on a running service is skipped.
     * getServiceStatus never returns RESTART, so a restart is blocked only by PENDING or by the
     * time window.
     */
    private boolean isDupOperation( final TypeOfService serviceType ) throws SQLException, DbConnectorException, InterruptedException, IOException, SubProcessException
    {
        if (serviceType.equals( TypeOfService.unknownService ))
        {
            return false;
        }

        //This check is made to validate that a duplicate operation is not being triggered in case of service being up or down
        final String  currServiceState = getServiceStatus(svcDetails.msCurrentServiceName, serviceType);
        if (ObserverUtils.mLogger.isDebugEnabled())
        {
            ObserverUtils.mLogger.debug( "currServiceState: " + currServiceState  );
        }
        if (currServiceState.equals( State.PENDING.name() ) ||svcDetails.msOp.equals( currServiceState ))
        {
            return true;
        }

        final long currentTime = System.currentTimeMillis();

        // -1 marks "no stored row", which makes the final check false.
        long lastStartTime = -1;
        final ResultSet s1 = moDbConnector.query(
                "SELECT  _op," + " _retryCount," + "_opDuration," + " _lastStartTime," + " _opStatus"
                        + " FROM " + " SERVICECONTROL_PLUGIN_DATA " + " WHERE _servicename = ?",
                svcDetails.msCurrentServiceName);

        try
        {
            if (s1.next())
            {
                s1.getInt( "_op" );
                s1.getInt( "_retryCount" );
                s1.getLong( "_opDuration" );
                lastStartTime = s1.getLong( "_lastStartTime" );
                s1.getString( "_opStatus" );
            }
        }
        finally
        {
            // Closing the statement also closes its result set.
            s1.getStatement().close();
        }

        // Both times are epoch milliseconds, so timeWindow is in milliseconds. For example, a last
        // time of 1000 with a window of 60000 still blocks requests at 50000.
        return lastStartTime != -1 && currentTime < lastStartTime + Integer.valueOf(moObsProperties.getStringProperty( "timeWindow" ));
    }

    /**
     * The op name is stored in svcDetails before the duplicate check, because isDupOperation
     * compares against it. An op with no matching SystemdOp or VmonOp constant, such as RUNNING,
     * makes valueOf throw. Every exception is logged here rather than thrown, so the other
     * services in the message are still handled.
     */
    private void performAction( final TypeOfService serviceType, final JsonObject serviceInfo )
    {
        final int action = serviceInfo.get( "op" ).getAsInt();
        final StringBuilder command = new StringBuilder();

        svcDetails.msOp = State.values()[action].toString();

        try
        {
            readPluginSetting();

            if ( isDupOperation( serviceType ) )
            {
                ObserverUtils.mLogger.warn( String.format( MessageConstants.gsDupOpWarning, svcDetails.msCurrentServiceName ) );
                return;
            }

            switch( serviceType )
            {
                case systemdService:
                    command.append( SystemdOp.valueOf( svcDetails.msOp ).getOp() ).append( quoteShellArgument( svcDetails.msCurrentServiceName ) );
                    break;
                case vmonService:
                    command.append( VmonOp.valueOf( svcDetails.msOp ).getOp() ).append( quoteShellArgument( svcDetails.msCurrentServiceName ) );
                    break;
                case userService:
                    // For userService the command stays empty, yet it is still passed on and
                    // tracked as pending.
                    break;
                default:
                    ObserverUtils.mLogger.error( String.format( MessageConstants.gsUnknownSystemService, svcDetails.msCurrentServiceName ) );
                    throw new Exception( String.format(MessageConstants.gsUnknownSystemService, svcDetails.msCurrentServiceName ) );
            }
            executeCommandAsync(serviceType, serviceInfo, command);
        }
        catch( final Exception e )
        {
            ObserverUtils.mLogger.error( e );
            Prints.printObjectState( ServiceControlPlugin.class, this, ObserverUtils.mLogger );
        }
    }

    /**
     * Each top-level key is a service name. It is written into svcDetails before checkServiceType,
     * which reads it.
     */
    private void processRequest( final String message ) throws Exception
    {

        final JsonObject jsonMessage = getJSONObject( message );
        for ( final Entry<String, JsonElement> entry : jsonMessage.entrySet() )
        {
            svcDetails.msCurrentServiceName = entry.getKey();

            final JsonObject serviceInfo = entry.getValue().getAsJsonObject();

            performAction( checkServiceType(), serviceInfo );
        }

    }

    public enum TypeOfService
    {
        systemdService,
        vmonService,
        userService,
        unknownService
    }

    /**
     * Incoming ops are ordinals of this enum, so reordering the constants changes what each number
     * requests. The database stores the name instead.
     */
    public enum State
    {
        START, STOP, RESTART, RUNNING, PENDING, FAIL
    }

    /**
     * Each prefix ends in a space so the quoted name can be appended directly. START, STOP and
     * RESTART match State names so valueOf can look them up.
     */
    public enum SystemdOp
    {
        START( "systemctl start "),
        STOP( "systemctl stop " ),
        RESTART( "systemctl restart " ),
        STATUS( "systemctl is-active " );
        private final String op;

        private SystemdOp(final String op )
        {
            this.op = op;
        }

        public String getOp()
        {
            return this.op;
        }
    }

    public enum VmonOp
    {
        START( "service-control --start " ),
        STOP( "service-control --stop " ),
        RESTART( "service-control --restart " ),
        STATUS( "service-control --status " );

        private final String op;

        private VmonOp( final String op )
        {
            this.op = op;
        }

        public String getOp()
        {
            return op;
        }
    }

    /**
     * Scratch record for whichever service is being handled; every request or poll overwrites it.
     */
    private static class ServiceDetails
    {
        private String msCurrentServiceName;
        private String msOpStatus;
        private String msOp;
        private String moOutput;
        private long mlOpDuration;
        private long mllastStartTime;
        private int miRetryCount;

        public ServiceDetails()
        {
            miRetryCount = 0;
        }
    }

    ServiceDetails svcDetails = new ServiceDetails();
    /**
     * Gathers every published result by service name; publishToEventBus sends a separate
     * single-entry object instead.
     */
    JsonObject finalJson = new JsonObject();
    /* Holds the pending request--> later removed on confirmation */
    Map<String, JsonObject> pendingRequests = new HashMap<String, JsonObject>();

    /**
     * checkServiceType looks names up here with an exact, case-sensitive match.
     */
    ArrayList<String> vmonServiceList = new ArrayList<String>(
            Arrays.asList( "applmgmt",
                           "lookupsvc",
                           "lwsmd",
                           "pschealth",
                           "vmafdd",
                           "vmcad",
                           "vmdird",
                           "vmonapi",
                           "vmware-analytics",
                           "vmware-certificatemanagement",
                           "vmware-cis-license",
                           "vmware-content-library",
                           "vmware-eam",
                           "vmware-envoy",
                           "vmware-hvc",
                           "vmware-perfcharts",
                           "vmware-pod",
                           "vmware-postgres-archiver",
                           "vmware-rhttpproxy",
                           "vmware-sca",
                           "vmware-sps",
                           "vmware-statsmonitor",
                           "vmware-stsd",
                           "vmware-topologysvc",
                           "vmware-trustmanagement",
                           "vmware-updatemgr",
                           "vmware-vapi-endpoint",
                           "vmware-vmon",
                           "vmware-vpostgres",
                           "vmware-vpxd",
                           "vmware-vpxd-svcs",
                           "vmware-vsan-health",
                           "vmware-vsm",
                           "vsphere-client",
                           "vsphere-ui" ) );
    /**
     * Reused across publishes, with all three keys rewritten each time.
     */
    private HashMap<String, String> moMetricMap = new HashMap<>();
    private SqliteConnector moDbConnector;

    /**
     * Posts a single-entry object of the form {service: {op, opresult, opDuration}} on
     * "remediation". Its producer name differs from "observer_plugin", so execute does not treat
     * these posts as new requests.
     */
    private void publishToEventBus()
    {

        moMetricMap.put( "op", svcDetails.msOp );
        moMetricMap.put( "opresult", svcDetails.msOpStatus );
        moMetricMap.put( "opDuration", Long.toString( svcDetails.mlOpDuration ) );
        this.finalJson.add( svcDetails.msCurrentServiceName, moGsonobj.toJsonTree( moMetricMap ) );

        final JsonObject finalJson = new JsonObject();
        finalJson.add( svcDetails.msCurrentServiceName, moGsonobj.toJsonTree( moMetricMap ) );
        if (ObserverUtils.mLogger.isDebugEnabled())
        {
            ObserverUtils.mLogger.debug( finalJson );
        }
        // The anonymous subclass fills the message fields in its instance initializer.
        postMessage( new Message()
        {
            {
                setMessage( finalJson.toString() );
                setProducer( "ServiceControlPlugin" );
                setTopics( "remediation" );
            }
        } );

    }

    /**
     * Pending requests are polled before the message is validated, so even a null or ignored
     * message advances status tracking. Only "remediation" messages from "observer_plugin" are
     * handled. Exceptions are logged with the object state and then rethrown.
     */
    @Override
    protected void execute(final Message message) throws Exception
    {

        try
        {
            checkTaskStatus();


            if (message == null || message.getTopic() == null )
            {
                ObserverUtils.mLogger.error( MessageConstants.gsObsErrorMessageNull );
                throw (new NullPointerException( MessageConstants.gsObsErrorMessageNull));
            }

            if ( message.getTopic().equals( "remediation" )
                    && message.getProducer().equalsIgnoreCase( "observer_plugin" ))
            {
                if (ObserverUtils.mLogger.isDebugEnabled())
                {
                    ObserverUtils.mLogger.debug( String.format( MessageConstants.gsObsMessageDtls, message.getTopic() ) );
                    ObserverUtils.mLogger.debug( String.format( MessageConstants.gsProcessingEBmessage, message.getMessage() ));
                }
                processRequest( message.getMessage() );
            }
        }
        catch( final Exception e )
        {
            ObserverUtils.mLogger.error( e );
            Prints.printObjectState( ServiceControlPlugin.class, this, ObserverUtils.mLogger );
            throw (e);
        }
    }

    /**
     * Sets the shared logger when the class initializes, before any instance uses it.
     */
    static
    {
        ObserverUtils.mLogger = LogFactory.getLog( ServiceControlPlugin.class );
    }

}
