package com.vmware.observability.collecter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.vmware.observability.common.CollectorHelper;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.plugin.Daemon;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StackCollectorPlugin extends Daemon {
	public static Log logger = LogFactory.getLog(StackCollectorPlugin.class);
	private static final JsonParser moJsonParser = new JsonParser();
	private CollectorHelper moCollectorHelper = new CollectorHelper();

	public StackCollectorPlugin() {
		super(logger);
	}

	@Override
	public void register() {
		logger.info(LogMessageConstants.gsLogInvokingRegister);
	}

	@Override
	public void unregister() {
		logger.info(LogMessageConstants.gsLogInvokingUnRegister);
	}

	@Override
	public void cleanup() {
		logger.info(LogMessageConstants.gsLogInvokingCleanup);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The <strong>StackCollectorPlugin</strong> overrides this method in order to
	 * initialize its {@link CollectorHelper} for the "stack" collector.
	 * </p>
	 */
	@Override
	public boolean onStart() {
		logger.info(LogMessageConstants.gsLogInvokingStart);
		try {
			moCollectorHelper.init("stack");
		} catch (Exception e) {
			Prints.printObjectState(StackCollectorPlugin.class, this, logger);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public void onStop() {
		logger.info(LogMessageConstants.gsLogInvokingStop);
	}

	@Override
	public void execute() {
		if (logger.isTraceEnabled()) {
			logger.trace(LogMessageConstants.gsLogInvokingExecute);
		}
	}

	/**
	 * Inbuilt method to accept the Message passed to the plugin API.
	 * 
	 */
	@Override
	public void execute(Message msg) {

		if (msg.getTopic().equals("MetricCollectionTask")
				&& msg.getProducer().equalsIgnoreCase("MonitorAndPidDispatcherPlugin")) {
			getServiceDataFromMessage(msg.getMessage());

		}
	}

	/**
	 * Collects the stack trace for each service in the message and publishes
	 * it, if the stackTrace metric is enabled.
	 * 
	 * @param jsonArrayOfObjects
	 *            Json array of service objects
	 */
	private void getServiceDataFromMessage(final String jsonArrayOfObjects) {
		try {
			JsonArray jo = (JsonArray) moJsonParser.parse(jsonArrayOfObjects);

			Iterator<JsonElement> jsonIterator = jo.iterator();
			while (jsonIterator.hasNext()) {

				JsonElement currentElement = jsonIterator.next();
				// collectMetric refreshes the enabled set, so it runs before the check.
				String stackTrace = moCollectorHelper.collectMetric(currentElement.getAsJsonObject());
				if (moCollectorHelper.getCurrentEnabledMetricSet().contains("stackTrace")) {
					moCollectorHelper.getMetricMap().put("stackTrace", stackTrace);
					postMessage(new Message() {
						{
							setMessage(moCollectorHelper.prepareDatatoPublish());
							setProducer("StackCollectorPlugin");
							setTopics("collector");
						}
					});

				} else {
					moCollectorHelper.getMetricMap().remove("stackTrace");
				}

			}
		} catch (Exception e) {
			Prints.printObjectState(StackCollectorPlugin.class, this, logger);
			e.printStackTrace();
		}

	}


	@Override
	public void deflate() {
		logger.info(LogMessageConstants.gsLogInvokingDeflate);
	}
}
