/*
 * Connects to a publisher as a TLS WebSocket client, sends JSON credentials, and reposts each
 * received payload into the plugin framework as a "metrics" message. The endpoint and credentials
 * come from setEndpoint, setCredentials or setHostDetailsFromFile, and must be set before onStart,
 * which reads them to open the socket. execute pulls up to a fixed batch of payloads, and on a
 * timeout or I/O failure calls reConnectToServer, which closes the socket and reruns onStart.
 * onStop and cleanup close the current socket.
 */
package com.vmware.observability.network.websocket.rfc;

import com.vmware.stellar.common.Message;
import com.vmware.stellar.network.secure.SSLClientSocket;
import com.vmware.stellar.network.websocket.rfc.SSLWSClientSocket;
import com.vmware.stellar.plugin.Daemon;

import java.io.FileReader;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WSSSLSubscriber extends Daemon
{
    private String msIp;
    private int miPort;
    private String msEndpoint;
    private String msUserName;
    private String msPassword;
    private SSLClientSocket moSocket = null;
    private String msPayload = null;
    private int miBatchSize = 0;

    static private Log mLogger = LogFactory.getLog(WSSSLSubscriber.class);

    public WSSSLSubscriber ()
    {
        super(mLogger);
        // Defaults are localhost port 3023 at path "/observability" with an empty user name and
        // password.
        msIp = "localhost";
        miPort = 3023;
        msEndpoint = "/observability";
        msUserName = "";
        msPassword = "";
    }

    /**
     * For example, ("host", "3023", "/obs") sets all three values. A non-numeric port is logged
     * and rethrown after msIp and msEndpoint have already changed.
     */
    public void setEndpoint(String ip, String port, String endpoint) throws Exception
    {
        if (ip == null || ip.isEmpty() == true || port == null || port.isEmpty() == true || endpoint == null || endpoint.isEmpty() == true)
        {
            throw new Exception ("setEndpoint arguments cannot be empty or null");
        }

        msIp = ip;
        msEndpoint = endpoint;

        try
        {
            miPort = Integer.parseInt(port);
        }
        catch (Exception e)
        {
            mLogger.error("Port conversion exception: " + e);
            throw e;
        }
    }

    /**
     * No check is made here, so a null value is formatted into the JSON as the text "null" by
     * onStart.
     */
    public void setCredentials(String username, String password)
    {
        msUserName = username;
        msPassword = password;
    }

    /**
     * A missing host key falls back to "localhost", and a missing or empty port keeps the current
     * port. A missing user key gives null, which is sent as the text "null", for example
     * "userName": "null".
     */
    public void setHostDetailsFromFile(String filePathAndName, String hostKey, String portKey, String userNameKey, String userPasswordKey)
            throws IOException
    {
        Properties prop = new Properties();
        // Try-with-resources closes the reader even when loading fails.
        try (FileReader file = new FileReader(filePathAndName))
        {
            prop.load(file);
        }
        msIp = prop.getProperty(hostKey, "localhost");
        String strPort = prop.getProperty(portKey);

        if (strPort != null && strPort.isEmpty() == false)
        {
            try
            {
                // NumberFormatException is unchecked, so it can leave a method declared only with
                // IOException; msIp has already been replaced when it does.
                miPort = Integer.parseInt(strPort);
            } catch (Exception e)
            {
                mLogger.error("Port conversion exception: " + e);
                throw e;
            }
        }
        msUserName = prop.getProperty(userNameKey);
        msPassword = prop.getProperty(userPasswordKey);

    }

    public boolean onStart() throws Exception
    {
        // Each call opens a new connection, so every reconnect also resends the credentials.
        moSocket = new SSLWSClientSocket (msIp, msEndpoint, miPort);
        // For user a"b and password x, the text is { "userName": "a\"b" , "password": "x" }.
        String jsonCredentials = String.format("{ \"userName\": \"%s\" , \"password\": \"%s\" } ", escapeJson(msUserName), escapeJson(msPassword));

        // getBytes() without a charset encodes with the platform's default charset.
        moSocket.send(jsonCredentials.getBytes());
        return true;
    }

    // Escapes characters that would break the JSON string literal; null is passed through unchanged
    private static String escapeJson(String value)
    {
        if (value == null)
        {
            return null;
        }
        // Backslashes are doubled before quotes are escaped. For a"b, the reverse order would give
        // a\"b and then a\\"b, which ends the JSON string early.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public void onStop() throws Exception
    {
        if (moSocket != null)
        {
            moSocket.close();
        }
    }

    public void deflate() throws Exception{}

    protected void execute() throws Exception
    {
        if (moSocket != null)
        {
            // Each execute call handles at most 5000 payloads. The count drops only after a
            // successful post, so reconnects do not use up the batch.
            miBatchSize = 5000;
            while (miBatchSize > 0)
            {
                try
                {
                    moSocket.receive();
                    msPayload = moSocket.getPayload();

                    // The anonymous Message's initializer reads msPayload at construction, so
                    // every payload is posted with producer "subscriber" under topic "metrics".
                    Message message = new Message()
                    {
                        {
                            setProducer("subscriber");
                            setTopics("metrics");
                            setMessage(msPayload);
                        }
                    } ;

                    postMessage(message);
                    miBatchSize--;
                }
                catch (SocketTimeoutException ste)
                {
                    mLogger.error("Caught exception: " + ste);
                    // An exception from the reconnect is not caught here and leaves execute. After
                    // a successful reconnect, the loop continues with the remaining count.
                    reConnectToServer();
                } catch (IOException ioe)
                {
                    mLogger.warn ("Unexpected connection failure to server. Attempting to reconnect. Exception: " + ioe);
                    reConnectToServer();
                }
            }
        }
        else
        {
            mLogger.error ("Subscriber is not connected to the publisher");
        }
    }

    /**
     * moSocket is null from here until onStart assigns the new socket. If opening fails it stays
     * null, and the next execute only logs that it is not connected.
     */
    private void reConnectToServer() throws Exception
    {
        moSocket.close();
        moSocket = null;
        this.onStart();
    }

    public void register() throws Exception{}

    public void unregister() throws Exception {}

    public void cleanup() throws Exception
    {
        if (moSocket != null)
        {
            moSocket.close();
        }
    }

}
