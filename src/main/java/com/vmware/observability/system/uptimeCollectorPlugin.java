package com.vmware.observability.system;

import com.vmware.observability.common.CollectorHelper;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.plugin.Periodic;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Periodic plugin that publishes uptime values. Each period it reads one raw line from the helper,
 * maps its whitespace-separated tokens onto metric names and posts the enabled ones on the
 * "collector" topic.
 */
public class uptimeCollectorPlugin extends Periodic
{
    // Anchor to log messages.
    public static Log logger = LogFactory.getLog(uptimeCollectorPlugin.class);

    // Plugin collector helper.
    private CollectorHelper moCollectorHelper = new CollectorHelper();

    /**
     * Provides a callback when this stellar instance is being registered
     * - install the message handler
     * - Use this to initialize any needed state for this stellar
     */
    @Override
    public void register()
    {
        logger.info(LogMessageConstants.gsLogInvokingRegister);
    }

    /**
     * Provides a callback when this stellar instance is being unregistered
     * - Once this method completes the stellar jar is deleted from disk
     */
    @Override
    public void unregister()
    {
        logger.info(LogMessageConstants.gsLogInvokingUnRegister);
    }

    /**
     * Provides a callback when this stellar instance is deleted
     * - only usage of this is to clean up the disk state used by this stellar
     */
    @Override
    public void cleanup()
    {
        logger.info(LogMessageConstants.gsLogInvokingCleanup);
    }

    /***
     * Provides a callback when the stellar is about to be started
     * - can use it for initialization
     * - can use this to start one or more threads
     * - rate configured when adding the stellar
     * @return true if the stellar can be started, false otherwise
     */
    @Override
    public boolean onStart()
    {
        logger.info(LogMessageConstants.gsLogInvokingStart);
        try
        {
            // The type name passed here selects which mapping list and enabled set the helper
            // loads, and parseData relies on both.
            moCollectorHelper.init("uptime");
        }
        catch (Exception loException)
        {
            Prints.printObjectState(uptimeCollectorPlugin.class, this, logger);
            logger.error(loException.getMessage(), loException);
            return false;
        }

        return true;
    }

    /***
     * Provides a callback when the stellar is about to be stopped
     * - can use it to stop any started threads
     * - can use it to cleanup any state used by this stellar during the run
     */
    @Override
    public void onStop()
    {
        logger.info(LogMessageConstants.gsLogInvokingStop);
    }

    /**
     * Provides a callback on every period specified when the stellar was added
     * - Can use it to run any stellar specific functionality for each period
     * - May not be needed if threads are started during onStart
     */
    @Override
    public void execute()
    {
        // This logs once every period, so the log grows with the configured rate.
        logger.info(LogMessageConstants.gsLogInvokingExecute);

        // Collect, parse and publish the metric data.
        getServiceDataFromMessage();
    }

    /*
     * This function is responsible to collect the system metric data,
     * parse the data and populate the data set and publish that dataset to consumer.
     */
    void getServiceDataFromMessage()
    {
        try
        {
            // Parsing must finish before the message below is built, because its initializer reads
            // the metric map. Any exception here, including input with too few tokens, skips
            // posting for this period.
            parseData(moCollectorHelper.collectSystemMetric());
            
            // Send to the observability service to publish to subscribed consumers.
            postMessage(new Message()
            {
                {
                    // This runs in the anonymous subclass's instance initializer, so it executes
                    // while postMessage's argument is being constructed.
                    setMessage(moCollectorHelper.prepareSystemDataToPublish());
                    setProducer("uptimeCollectorPlugin");
                    setTopics("collector");
                }
            });
        }
        catch (Exception loException)
        {
            Prints.printObjectState(uptimeCollectorPlugin.class, this, logger);
            logger.error(loException.getMessage(), loException);
        }
    }

    /***
     * Provides a callback when the stellar is about to get deflated
     * - Called after onStop is called
     * - can use it send any pending message to other stellars or outside to listeners
     */
    @Override
    public void deflate()
    {
        logger.info(LogMessageConstants.gsLogInvokingDeflate);
    }
    
    /* 
     *  This function is responsible for parsing data and populating into found 
     *  metric only which are listed in enabled json
    */
    void parseData(String asData)
    {
        // For example, "12345.67 8910.11" gives two tokens. A leading space gives an empty first
        // token, which would pair the first metric with an empty string.
        String[] laRecords = asData.split("\\s+");  // split by whitespace
        int liIndex = 0;
        List<String> laMetricList = moCollectorHelper.getMappingMetricList();
        for(String lsCurrentMetric : laMetricList)
        {
            // Disabled metrics are removed, not just skipped, so an entry put while the metric was
            // enabled does not stay in the map.
            if ((moCollectorHelper.getCurrentEnabledMetricSet()).contains(lsCurrentMetric))
            {  
                (moCollectorHelper.getMetricMap()).put(lsCurrentMetric, laRecords[liIndex]);
            }
            else
            {
                (moCollectorHelper.getMetricMap()).remove(lsCurrentMetric);
            }
            // The index advances for every listed metric, enabled or not, so token N always pairs
            // with the Nth name in the mapping list. A list longer than the token array throws
            // ArrayIndexOutOfBoundsException.
            liIndex = liIndex + 1;
        }
    }
}
