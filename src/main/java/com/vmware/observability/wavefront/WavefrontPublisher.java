package com.vmware.observability.wavefront;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.observability.common.Cache;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.plugin.Daemon;
import com.wavefront.integrations.Wavefront;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Receives processed stats in json format as messages.
 * Walks the nested nodes to form metric paths and
 * publishes each metric to the Wavefront proxy.
 * Metric paths start with the configured metric base, followed by the nested keys,
 * and are sent along with appliance, plugin, type and level tags.
 */
public class WavefrontPublisher extends Daemon
{	
	private String  msJsonKey;
	private Cache moCache;
	private Wavefront moWavefront=null;
	private JsonObject moJsonObject;
	private JsonParser moJsonParser;
	private Hashtable<String, String> mhtWfConfig;
	private HashMap<String,String> mhmTags=new HashMap<String,String>();
	private static Log mLogger = LogFactory.getLog(WavefrontPublisher.class.getCanonicalName());

	public WavefrontPublisher() throws ClassNotFoundException
	{
		super(mLogger);
		moCache = Cache.getInstance();
		msJsonKey=null;
		mhtWfConfig=new Hashtable<String,String>();
		moJsonParser = new JsonParser();
	}

	@Override
	public boolean onStart() throws Exception
	{
		getWavefrontSettings();
		return true;
	}

	@Override
	public void onStop() throws Exception 
	{
	}
	@Override
	public void deflate() throws Exception 
	{
	}
	@Override
	protected void execute() throws Exception
	{
		// The periodic run re-reads the settings so a changed IP is picked up.
		getWavefrontSettings();
	}
	@Override
	protected void execute(Message message) throws Exception
	{
		// Messages are dropped unprocessed while no connection can be made.
		if ( null == moWavefront && !getWavefrontSettings() )
		{
			message = null;
			return;
		}

		String payload = message.getMessage();

		if (payload != null) 
		{
			moJsonObject = moJsonParser.parse(payload).getAsJsonObject();

			// Only the first top-level key is used; "system" (any case) marks system level, and
			// any other key is service level and must carry serviceName.
			msJsonKey=moJsonObject.keySet().toArray()[0].toString();			
			JsonObject metrics = moJsonObject.get(msJsonKey).getAsJsonObject();
			mhmTags.put("appliance",mhtWfConfig.get("sa.ip"));
			mhmTags.put("pluginName", message.getProducer());
			mhmTags.put("metricType",metrics.get("metricType").getAsString());
			
			if(false == msJsonKey.equalsIgnoreCase("system"))
			{								
				mhmTags.put("level","service");
				mhmTags.put("serviceName",metrics.get("serviceName").getAsString());
			}
			else
			{
				mhmTags.put("level","system");
			}
			if ( metrics.has( "observerId" ) )
			{
				mhmTags.put("observerId",metrics.get("observerId").getAsString());
			}
			
			processMetrics(mhtWfConfig.get("wf.metric.base"),metrics);	
			// The tag map is a shared field, so clearing it keeps serviceName and observerId from
			// leaking into the next message.
			mhmTags.clear();
		}
		message=null;
	}

	@Override
	public void register() throws Exception 
	{
	}

	@Override
	public void unregister() throws Exception
	{
	}

	@Override
	public void cleanup() throws Exception
	{
	}
	/**
	 * Each time this method is called check the wavefront settings and create a new connection
	 * if there is none yet or the configured wavefront IP has changed
	 * 
	 * */
	private boolean getWavefrontSettings() throws SQLException
	{
		boolean isWfIpUpdated=false;
		String wfIp = moCache.getObservabilitySetting( "wf.ip" );
		// Reconnect when there is no connection and a non-blank IP is configured, or when a
		// connection exists and the cached IP differs from the one it was opened with.
		if( 
				(wfIp!= null && ! wfIp.trim().isEmpty() &&  null == moWavefront ) || 
				( null != moWavefront && ( isWfIpUpdated=!mhtWfConfig.get( "wf.ip" ).equals( wfIp )) )
			) //re-establish connection to wavefront 
		{		
			try
			{			
				mhtWfConfig.put( "wf.ip", wfIp );				
				// Port, appliance IP and metric base are read only on the first connect; a later
				// IP change keeps the earlier values.
				if ( !isWfIpUpdated )
				{
					mhtWfConfig.put( "wf.port", moCache.getObservabilitySetting( "wf.port" ) );
					mhtWfConfig.put( "sa.ip", moCache.getObservabilitySetting( "sa.ip")  );
					mhtWfConfig.put( "wf.metric.base", moCache.getObservabilitySetting( "wf.metric.base" )  );
				}
				
				moWavefront=new Wavefront( mhtWfConfig.get( "wf.ip" ), Integer.parseInt( mhtWfConfig.get( "wf.port" ) ) );	
				mLogger.warn( "Connecting to wavefront on " + wfIp );
				moWavefront.connect();
				return true;
			}
			catch( NullPointerException | NumberFormatException ne)
			{
				mLogger.warn( ne );
			}
			catch( IOException | IllegalStateException ie )
			{
				mLogger.warn( "Given Wavefront IP [ " + wfIp + " ] is unreachable " );
				try
				{
					// Blocks the calling thread for 60 s (1000 * 60 ms) before the next attempt.
					Thread.sleep( 1000 * 60 );
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}	
		} 
		else if ( null != moWavefront )
		{
			return true;
		}
		
		// Every failed or skipped connect ends with no connection, so the next call tries again.
		moWavefront=null;		
		return false;
	}
	/**
	 * 
	 * @param parent metric path so far
	 * @param payload metrics of the service or system part of the original message
	 *
	 * Iterates the given set of metrics inside the payload and forms each metric path by appending the key, separated by a dot, to the given path.
	 * All the metrics are published to wavefront with their parent path 
	 * */
	private void processMetrics(String parent,JsonObject payload)
	{		
		if(null != moWavefront)
		{
			for (Map.Entry<String,JsonElement> metric : payload.entrySet() )
			{
				if ( null == moWavefront )
				{
					return;
				}
				try
				{					
					if( metric.getValue().isJsonPrimitive() )
					{
						mLogger.debug("Publishing metric key ["+metric.getKey()+"] of service ");
						mhmTags.put("MetricName",metric.getKey());
						// The path joins the keys with dots, e.g. base "wf" with
						// {"cpu":{"user":3}} gives "wf.cpu.user".
						moWavefront.send(parent+"."+metric.getKey(),metric.getValue().getAsDouble(),mhtWfConfig.get("sa.ip"),mhmTags);					
					}
					else if(metric.getValue().isJsonObject())	
					{					
						processMetrics(parent+"."+metric.getKey(),metric.getValue().getAsJsonObject());					
					}
					else if(metric.getValue().isJsonArray())
					{
						for( JsonElement je : metric.getValue().getAsJsonArray() )
						{
							// Each object element is published under the same path as its array.
							if ( je.isJsonObject() )
							{
								processMetrics(parent+"."+metric.getKey(),je.getAsJsonObject());
							}
						}
					}
				}
				catch(NumberFormatException nfe)
				{
					// non-numeric values are skipped
				}
			    catch(IOException ie)
			    {
			    	mLogger.error("Wavefront proxy is not reachable, resetting..");
			    	// Drops the connection and stops this level, so the next message reconnects.
			    	moWavefront = null;
			    	return;
			    }				
			}
		}	
	}	

}
