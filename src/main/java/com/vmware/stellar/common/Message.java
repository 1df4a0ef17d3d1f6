package com.vmware.stellar.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

//This is an envelop class which wraps the message to be processed
//and publisher information
public class Message {
	private String     msMessage;
	private String     msProducer;
	private String     msTopic;
	private byte[]     mbyMessage;
	
	/**
	 * Constructor
	 */
	public Message(){
		msTopic     = null;
		msMessage   = null;
		msProducer  = null;
	}
	
	/**
	 * Returns the topics
	 * 
	 * @return - Topics
	 */
	public String getTopic(){
		return msTopic;
	}
	
	/**
	 * Returns the producer information
	 * 
	 * @return - Producer information
	 */
	public String getProducer(){
		return msProducer;
	}
	
	/**
	 * Returns the message.
	 * 
	 * @return - String representation of the message.
	 */
	public String getRawMessageAsString(){
		// Lists the compressed bytes as decimal numbers such as "[1, -2]", not the text; gives
		// "null" when no message is set.
		return Arrays.toString(mbyMessage);
	}
	
	/**
	 * Returns the message.
	 * 
	 * @return - Byte array representation of the message.
	 */
	public byte[] getMessageAsByteArray(){
		return mbyMessage;
	}
	
	/**
	 * Returns the message.
	 * 
	 * @return - String representation of the message.
	 * 
	 */
	public String getMessage(){
		// Expects gzip of UTF-8 text. Returns null when no message is set, the bytes are not gzip,
		// or reading fails.
		try{
			ByteArrayInputStream byis = new ByteArrayInputStream(mbyMessage);
			ByteArrayOutputStream byos = new ByteArrayOutputStream();
			GZIPInputStream uzip = new GZIPInputStream(byis);
            byte[] buffer = new byte[Constants.gshKiloByte];
            int read = Constants.gshZero;
            // read returns -1 at the end of the stream; 0 cannot occur with a non-empty buffer.
            while((read = uzip.read(buffer)) > Constants.gshZero){
            	byos.write(buffer, Constants.gshZero, read);
            }	
            byos.flush();
            byos.close();
            byis.close();
            uzip.close();
            return byos.toString(Constants.gsUtf8);
		}catch(Exception e){
		    return null;
		}
	}
	
	/**
	 * Sets the topic of the message
	 * 
	 * @param topic
	 */
	protected void setTopics(String topic){
		// A null or empty topic leaves the current one unchanged.
		if (topic != null && topic.length() > Constants.gshZero){
			msTopic = topic;
		}
	}
	
	/**
	 *  Sets the message the for plugin.
	 * 
	 * @param message - String representation of the message.
	 */
	protected void setMessage(String message){
		try{
			// Null or empty input, or an encoding failure, keeps the previous bytes.
			if (message != null && message.length() > Constants.gshZero){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				GZIPOutputStream gzip = new GZIPOutputStream(baos);
				gzip.write(message.getBytes(Constants.gsUtf8));
				gzip.flush();
				// close() writes the gzip trailer, so it must come before toByteArray or the bytes
				// will not decompress.
				gzip.close();
				mbyMessage = baos.toByteArray();
				baos = null;
				gzip = null;
			}
		}	
		catch(Exception e){
		}
	}

	/**
	 * Sets the producer
	 * 
	 * @param producer
	 */
	protected void setProducer(String producer){
		msProducer = producer;
	}
}
