/*
 * A daemon that logs each received message's producer, topic and body at info level and does
 * nothing else. Its lifecycle hooks are empty and onStart always returns true, so it starts
 * without any configuration.
 */
package com.vmware.observability.observer;

import com.vmware.stellar.common.Message;
import com.vmware.stellar.plugin.Daemon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ObserverListener extends Daemon{
	private static Log moLogger = LogFactory.getLog(ObserverListener.class);
	
	public ObserverListener() {
		super(moLogger);
	}
	
	@Override
	public void register() throws Exception {	
	}
	
	@Override
	public void unregister() throws Exception {			
	}
	
	@Override
	public boolean onStart() throws Exception {
		return true;
	}
	
	@Override
	public void onStop() throws Exception {
	}
	
	@Override
	public void deflate() throws Exception {
	}
	
	@Override
	public void cleanup() throws Exception {
	}
	
	@Override
	protected void execute() throws Exception {
	}
	
	/**
	 * The placeholders take, in order, the producer, the topic and the message body.
	 */
	private static String messageStr = "Source: %s , Topic: %s, Message: %s";
	
	@Override
	protected void execute(Message message) throws Exception {
		moLogger.info(String.format(messageStr, message.getProducer(),message.getTopic(),message.getMessage()));
		
		message = null;
	}
	
}
