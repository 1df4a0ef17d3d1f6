/*
 * Adapts a UDP socket into a Thrift transport so TCompactProtocol can decode Jaeger agent
 * emitBatch calls straight from datagrams. run binds a compact protocol to this transport and
 * reads each message header. The emitBatch processor then decodes the arguments into
 * InMemorySpanServerHandler, and run passes the stored Batch to the abstract onReceive. Subclasses
 * supply read, which fills bytesarr and moves miReceiveOffSet and miReceiveLength. A static
 * resetConnection flag, set from another thread, makes the loop close and rebind the socket before
 * its next read.
 */
package com.vmware.observability.gateway.agentspan;

import com.twitter.zipkin.thriftjava.Span;

import io.jaegertracing.agent.thrift.Agent;
import io.jaegertracing.thriftjava.Batch;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/***
 *  Thrift transport over a UDP socket that decodes jaeger agent emitBatch calls
 *  and hands each received batch to onReceive.
 */
public abstract class UDPTServerSocket extends TTransport implements Runnable
{
    private int miPortNumber;
    private String msIpAddress;
    /**
     * Static, so every instance shares it; the constructor clears it.
     */
    protected static volatile boolean resetConnection;


    private InMemorySpanServerHandler moSpanServerHandler;
    private Agent.Processor.emitBatch moProcessor;
    private TCompactProtocol moProtocol;
    private TMessage moTMessage;
    /**
     * -1 means the current datagram is fully consumed and the next read must receive a new one;
     * any other value is the next unread index in bytesarr.
     */
    protected  int miReceiveOffSet;
    protected  int miReceiveLength;
    protected DatagramSocket moDatagramSocket;
    /**
     * 65535 is the largest value of the 16-bit UDP length field, so any datagram fits whole.
     */
    protected byte[] bytesarr;

    protected Stage processingStage;

    private long processingTimeInMs;

    // Processing stage reported in state dumps
    enum Stage {Initialization, ReadingHeader, ProcessingMessage, HandlingBatch, DumpBytes}

    private static Log mLogger = LogFactory.getLog(UDPTServerSocket.class);
    public UDPTServerSocket(String ip, int port) throws IOException {
        this.processingStage = Stage.Initialization;
        msIpAddress = ip;
        miPortNumber = port;
        // Binding here means construction fails with an IOException if the address or port cannot
        // be bound.
        moDatagramSocket = new DatagramSocket(new InetSocketAddress(msIpAddress, miPortNumber));
        this.moProcessor = new Agent.Processor.emitBatch();
        this.moSpanServerHandler = new InMemorySpanServerHandler();
        this.miReceiveOffSet = -1;
        this.miReceiveLength = 0;
        this.processingTimeInMs = 0;
        this.bytesarr =  new byte[65535];
        this.resetConnection = false;
        mLogger.info("UDP listener started");
    }



    @Override
    public void run() {
        this.moProtocol = new TCompactProtocol(this);
        while(!Thread.currentThread().isInterrupted())
        {
            try {
                // Rebinds on the same address and port after HealthChecker has closed the socket.
                if(resetConnection){
                    close();
                    moDatagramSocket = new DatagramSocket(new InetSocketAddress(msIpAddress, miPortNumber));
                    mLogger.info("UDP listener "  +"re-started");
                    resetConnection = false;
                }
                long startTime = System.currentTimeMillis();
                processingStage = Stage.ReadingHeader;
                moTMessage = this.moProtocol.readMessageBegin();
                this.moProtocol.readMessageEnd();

                processingStage = Stage.ProcessingMessage;
                // Decodes the emitBatch arguments and calls the handler's emitBatch with them; the
                // output protocol is null, so nothing is written back.
                moProcessor.process(moTMessage.seqid, moProtocol, null, moSpanServerHandler);
                if (moSpanServerHandler != null && moSpanServerHandler.getBatch() != null) {
                    processingStage = Stage.HandlingBatch;
                    onReceive(moSpanServerHandler.getBatch());
                }
                processingTimeInMs = System.currentTimeMillis()-startTime;
            } catch (TProtocolException |TTransportException tpe){
                mLogger.error(tpe.getMessage(), tpe);
                dumpReceivedBytes();
            }
            catch (Exception e) {
                mLogger.error(e.getMessage(), e);
            }
        }
    }
    /**
     * Rewinds miReceiveOffSet to 0 so read copies the current datagram from its start, up to
     * miReceiveLength bytes; if the socket is closed, read throws and the logged bytes stay zero.
     */
    void dumpReceivedBytes(){
        this.miReceiveOffSet = 0;
        this.processingStage = Stage.DumpBytes;
        byte[] bytes = new byte[this.miReceiveLength];
        try{
            read(bytes, 0, this.miReceiveLength );
        }
        catch(TTransportException te){
            mLogger.error(te.getMessage(), te);
        }
        mLogger.info("Dump bytes");
        mLogger.info(Hex.encodeHexString(bytes));
    }
    private final String dumpInfoMsg = "Current Stage=%s, Reading Offset= %d, BufferLength=%d, lastProcessingTimeInMs=%d";

    public void dumpStateInfo(){
       mLogger.info(String.format(dumpInfoMsg, processingStage, miReceiveOffSet, miReceiveLength, processingTimeInMs));
    }


    public void close() {
        if(moDatagramSocket!=null && !moDatagramSocket.isClosed()){
            moDatagramSocket.close();
            mLogger.info("Closing the UDP socket");
        }
    }


    public abstract void checkReadBytesAvailable(long bytes);
    public abstract void onReceive(Batch data) throws Exception;

    public int getPortNumber(){
        return miPortNumber;
    }
    public String getIpAddress(){
        return msIpAddress;
    }

    class InMemorySpanServerHandler implements Agent.Iface {
        private Batch batch;

        @Override
        public void emitZipkinBatch(List<Span> list) throws TException
        {
            // Dont process it
        }

        @Override
        public void emitBatch(Batch batch) throws TException
        {
            // getBatch reads without locking; run calls emitBatch and getBatch on the same thread.
            synchronized(this)
            {
                this.batch = batch;
            }
        }
        public Batch getBatch()
        {
            return batch;
        }
    }

    /**
     * Returning 0 tells Thrift protocols that no bytes are buffered, so every read goes through
     * read().
     */
    @Override
    public int getBytesRemainingInBuffer() {
        return 0;
    }
}
