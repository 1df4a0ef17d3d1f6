/*
 * Runs a daemon that receives Jaeger agent emitBatch datagrams over UDP, decodes each into a
 * Thrift Batch, formats it as JSON under an agentspan key and posts it as a message on the gw_span
 * topic. onStart must run first: init binds the socket, then onStart starts a HealthChecker
 * thread, and execute runs the socket's blocking read loop on the caller's thread. The socket's
 * onReceive callback routes every batch back into onClientReceive, which bumps a volatile counter.
 * HealthChecker watches that counter, and when it stops growing for a full sleep interval it flags
 * a reset and closes the socket so the read loop rebinds it.
 */
package com.vmware.observability.gateway.agentspan;

import com.google.gson.JsonObject;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.observability.gateway.utils.SpanFormatter;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.plugin.Daemon;

import io.jaegertracing.thriftjava.Batch;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.thrift.TConfiguration;
import org.apache.thrift.transport.TTransportException;

/***
 * The Gateway jaeger agent span listener runs as a deamon and decodes the messages from UDP calls to jaeger agents on port 6831.
 *
 */
public class AgentSpanListener extends Daemon {
    /**
     * Count of batches received; the read loop writes it and HealthChecker polls it from another
     * thread, hence volatile.
     */
    private volatile long mlCounter;
    private Thread moHealthChecker;
    private String msIp;
    private int miPort;
    private UDPTServerSocket moDatagramSocket;
    private SpanFormatter moFormatHelper;
    /**
     * HealthChecker's pause between counter checks, in milliseconds: 300000 ms is five minutes.
     */
    private int sleepTime = 300000;
    private boolean healthCheck = true;


    private static Log mLogger = LogFactory.getLog(AgentSpanListener.class);

    private static final String msLogProcessedTraceCount = "Processed %d traces";

    public AgentSpanListener()
    {
        super(mLogger);
        moDatagramSocket = null;
        moFormatHelper = new SpanFormatter();
        msIp = "localhost";
        miPort = 6831; //default port
    }

    /**
     * Both arguments must be non-empty, otherwise an exception is thrown; a non-numeric port such
     * as "abc" is logged and its NumberFormatException rethrown. Call before onStart, since init
     * binds using these fields.
     */
    public void setEndpoint(String ip, String port) throws Exception {
        if((ip!=null) && !ip.isEmpty() && (port!=null) && !port.isEmpty()) {
             msIp = ip;
            try{
                 miPort = Integer.parseInt(port);
            }
            catch(Exception ex){
                mLogger.error(LogMessageConstants.gsPortConversionException, ex);
                throw  ex;
            }
            mLogger.info(String.format("Set Endpoint details - IP: %s, Port: %d",msIp, miPort));
        }
        else{
            throw new Exception(LogMessageConstants.gsSetEndpointArgumentsNotNull);
        }
    }

    private void init() throws Exception {
        try {

            mlCounter = 0L;
            // The constructor binds the DatagramSocket at once, so a port already in use fails
            // here and onStart returns false.
            moDatagramSocket = new UDPTServerSocket(msIp, miPort)
            {

                @Override
                public boolean isOpen()
                {
                    // Inside this anonymous subclass moDatagramSocket resolves to the inherited
                    // DatagramSocket field, not the listener's outer field of the same name.
                    return !moDatagramSocket.isClosed();
                }

                @Override
                public void open()
                {
                }

                // Not used
                @Override
                public void checkReadBytesAvailable(long bytes) {
                }

                @Override
                public void updateKnownMessageSize(long size) {
                }

                @Override
                public TConfiguration getConfiguration() {
                    return null;
                }

                // Serves the byte counts Thrift asks for out of one datagram at a time, and
                // receives a new packet only when miReceiveOffSet is -1. For a 100-byte packet
                // read in chunks of 40, the calls return 40 (offset 40), then 40 (offset 80), then
                // 20, which sets the offset back to -1.
                @Override
                public int read(byte[] bytes, int offset, int length) throws TTransportException
                {
                    if(!moDatagramSocket.isClosed())
                    {
                        // Receive a new packet once the previous one has been fully consumed
                        if (miReceiveOffSet == -1) {
                            DatagramPacket packet;
                            try{
                                Arrays.fill(bytesarr, (byte)0);
                                packet = new DatagramPacket(bytesarr, 0, bytesarr.length);
                                // Blocks until a datagram arrives; closing the socket from
                                // HealthChecker or onStop makes this throw, which reaches the run
                                // loop as a TTransportException.
                                moDatagramSocket.receive(packet);
                            }
                            catch (IOException ioe) {
                                throw new TTransportException(TTransportException.UNKNOWN, "ERROR from underlying socket", ioe);
                            }
                        miReceiveOffSet = 0;
                        miReceiveLength = packet.getLength();
                    }
                    int curDataSize = miReceiveLength- miReceiveOffSet;
                    if(curDataSize<=length){
                        System.arraycopy(bytesarr, miReceiveOffSet, bytes, offset, curDataSize);
                        miReceiveOffSet = -1;
                        return curDataSize;
                    }
                    else{
                        System.arraycopy(bytesarr, miReceiveOffSet, bytes, offset, length);
                        miReceiveOffSet+=length;
                        return length;
                    }
                    }
                    else{
                        throw new TTransportException(TTransportException.NOT_OPEN);
                    }

                }

                @Override
                public void write(byte[] bytes, int offset, int len)
                {// don't do anything
                }

                @Override
                public void onReceive(Batch data) throws Exception
                {
                    // Hands each decoded batch to the outer listener, where the counter and
                    // message posting live.
                    AgentSpanListener.this.onClientReceive(data);
                }
            };
        } catch (Exception e) {
            throw e;
        }

    }

    private void onClientReceive(Batch data) throws Exception
    {
        // Incremented before formatting, so HealthChecker counts a batch as activity even if
        // formatting or posting throws.
        mlCounter++;
        final JsonObject gwSpanData = new JsonObject();
        gwSpanData.add("agentspan",this.moFormatHelper.formatBatch(data));

        // Posts the JSON text as one message from producer AgentSpanListener to topic gw_span.
        postMessage(new Message() {{
            setMessage(gwSpanData.toString());
            setProducer("AgentSpanListener");
            setTopics("gw_span");
        }});
        if (mLogger.isDebugEnabled())
            mLogger.debug(String.format("Gateway Agent Span reported: %s", gwSpanData.toString()));

    }

    /**
     * Returns false instead of throwing when binding or thread start fails, and logs the object
     * state first.
     */
    public boolean onStart() throws Exception
    {
        try {
            init();
            moHealthChecker = new Thread(new HealthChecker());
            moHealthChecker.start();
            return true;
        }
        catch(Exception ex){
            Prints.printObjectState(AgentSpanListener.class, this, mLogger);
            mLogger.error(ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Interrupts HealthChecker before closing the socket so it schedules no further reset; the
     * close also unblocks a pending receive in execute.
     */
    public void onStop() throws Exception
    {
       mLogger.info("Stopping plugin");
       if (moHealthChecker != null) {
           moHealthChecker.interrupt();
       }
       moDatagramSocket.close();
    }

    public void deflate() throws Exception
    {
    }

    /**
     * Blocks until the thread is interrupted; socket resets are handled inside the loop.
     */
    protected void execute() throws Exception
    {
        moDatagramSocket.run();
    }

    public void register() throws Exception
    {
    }

    public void unregister() throws Exception
    {
    }

    public void cleanup() throws Exception
    {
    }


    /**
     * Each outer pass starts with lastValue -1, so it always logs and sleeps at least once.
     * Example with no traffic: the counter is 0 > -1, so it sleeps; afterwards 0 > 0 fails and a
     * reset follows, so an idle listener resets about every five minutes.
     */
    class HealthChecker implements Runnable {
        long lastValue;
        @Override
        public void run() {
            mLogger.info("Starting health checker thread");
            while(!Thread.currentThread().isInterrupted()){
                lastValue = -1;
                // Keep sleeping while new traces arrive; reset the socket once the counter stalls
                while (mlCounter>lastValue) {
                    mLogger.info(String.format(msLogProcessedTraceCount, mlCounter));
                    moDatagramSocket.dumpStateInfo();
                    lastValue = mlCounter;
                    try{
                        Thread.sleep(sleepTime);
                    }
                    catch(InterruptedException ie){
                        mLogger.error("Exception while running health checker thread.", ie);
                        // Restores the interrupt flag before returning so the thread ends.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                mLogger.info("Resetting the UDP socket connection");
                // The flag is set before the close, so the read loop, woken by the close, rebinds
                // the socket on its next pass.
                UDPTServerSocket.resetConnection = true;
                moDatagramSocket.close();
            }
        }
    }
}
