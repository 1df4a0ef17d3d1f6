package com.vmware.observability.cgroup;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.vmware.observability.common.Cache;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.observability.common.MessageConstants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.plugin.Daemon;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Daemon that on each run reads the configured memory files of every running cgroup under
 * /sys/fs/cgroup/memory/system.slice/<name>/ and posts one JSON message per cgroup to topic
 * "cgroupCollector". File handles stay open between runs and are rewound after each read.
 */
public class CgroupMemoryCollectorPlugin extends Daemon
{
	private RandomAccessFile moRandomAccessFile;

	private SimpleDateFormat moSimpleDateFormat;

	private Calendar moCalendarInstance;

	private String moKeyStr;

	private String moValueStr;

	private short mshortTotalCgroup = 0;

	// Reference to the Cache instance
	private Cache moCache;

	private List<String> moFilenamesList;

	private HashSet<String> mhsCgroupList;

	private HashSet<String> moCurrentEnabledMetricList = null;

	private HashMap<String, String> moMetricMap;

	private HashMap<String, String> moFileData;

	private HashMap<String, HashMap<String, RandomAccessFile>> moFileObjectMap;

	private static Log mLogger = LogFactory.getLog(CgroupMemoryCollectorPlugin.class);

	private final static Gson moGsonObj = new Gson();

	//------------------------------------------------------------------------------------------------

	public CgroupMemoryCollectorPlugin() throws ClassNotFoundException
	{
		super(mLogger);

		moCache = Cache.getInstance();

		moMetricMap = new HashMap<String, String>();
		moFileObjectMap = new HashMap<String, HashMap<String, RandomAccessFile>>();
		moFileData = new HashMap<String, String>();
		moCalendarInstance = Calendar.getInstance();
		moSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	public boolean onStart() throws Exception 
	{
		mLogger.info(LogMessageConstants.gsLogInvokingStart);
		try
		{
			init();
			return true;
		}
		catch (Exception exception)
		{
			Prints.printObjectState(CgroupMemoryCollectorPlugin.class, this, mLogger);
			mLogger.error(exception.getMessage(), exception);
		}
		return false;
	}

	public void onStop() throws Exception
	{
		mLogger.info(LogMessageConstants.gsLogInvokingStop);
		closeFileObject();
	}

	public void deflate() throws Exception
	{
		mLogger.info(LogMessageConstants.gsLogInvokingDeflate);
	}

	public void execute(Message pMsg)
	{
		mLogger.info(LogMessageConstants.gsLogInvokingExecute);
	}

	protected void execute() throws Exception
	{
		mLogger.info(LogMessageConstants.gsLogInvokingExecute);

		try
		{
			// Re-initialises only when the running cgroup count changes; a swap of one cgroup for
			// another with the same count is not detected here.
			if (moCache.getCgroupCount("1", "running") != mshortTotalCgroup)
			{
				// Close the handles of the previous cgroup set; they are reopened on the next read
				closeFileObject();
				// Call init to initialize all the required variables
				init();
			}

			collectCgroupData();

		}
		catch (Exception exception)
		{
			Prints.printObjectState(CgroupMemoryCollectorPlugin.class, this, mLogger);
			mLogger.error(exception.getMessage());
		}

	}

	public void unregister() throws Exception
	{
		mLogger.info(LogMessageConstants.gsLogInvokingUnRegister);
	}

	public void register() throws Exception
	{
		mLogger.info(LogMessageConstants.gsLogInvokingRegister);
	}

	public void cleanup() throws Exception
	{
		mLogger.info(LogMessageConstants.gsLogInvokingCleanup);
	}

	//---------------------------- private methods ------------------------------------------

	private void init() throws Exception
	{
		// List of all cgroup in the system
		mhsCgroupList = moCache.getCgroupNamesFromServices("1", "running");
		// Stored as short; counts above 32767 wrap.
		mshortTotalCgroup = (short) mhsCgroupList.size();

		// key : comma separated list of the files to read for each cgroup
		AbstractMap.SimpleEntry<String, String> locationMap = moCache.getSourceMapping("cgroupMemory");
		if (locationMap == null)
		{
			throw new Exception("Cgroup Source Metric does not exist in database");
		}
		moCurrentEnabledMetricList = moCache.getMetricsForSource("cgroupMemory");
		// The source key is a comma-separated file list, e.g. "memory.usage_in_bytes,memory.stat"
		// gives two files opened per cgroup.
		moFilenamesList = Arrays.asList(locationMap.getKey().split(","));
		moSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Each init moves the calendar back a further minute; the resulting UTC "yyyy-MM-dd
		// HH:mm:ss" time is the cutoff passed when fetching changed metrics.
		moCalendarInstance.add(Calendar.MINUTE, -1);

	}

	/**
	* Method will collect and parse data from the files present in the in-memory cgroup map
	*/
	private void collectCgroupData()
	{
		try
		{

			if (mhsCgroupList == null || mhsCgroupList.isEmpty())
			{
				mLogger.error(MessageConstants.gsCgroupNamesListEmpty);
				return;
			}

			// Update the currently enabled metric list
			getUpdatedMetricsList();

			// moMetricMap is shared by all cgroups and is cleared after each cgroup's message is
			// posted, so no key from an earlier cgroup reaches a later payload.
			for (final String cgroupName : new HashSet<String>(mhsCgroupList))
			{
				collectFileData(cgroupName);
				if (!mhsCgroupList.contains(cgroupName))
				{
					// the cgroup was dropped after a read error
					continue;
				}

  // Performs tokenization of data in FileData
  // - metricMap updated
  convertToMap();

  // The initializer block builds the payload when the message is constructed, after convertToMap
  // has run.
  Message m = new Message() {
          	{
          		this.setMessage(prepareDataToPublish(cgroupName));
          		this.setProducer("CgroupMemoryCollectorPlugin");
          		this.setTopics("cgroupCollector");
          	}
          };
  postMessage(m);

  // Clearing keeps this cgroup's file text from being parsed again with the next cgroup.
  moFileData.clear();
  moMetricMap.clear();

			}

		}
		catch (Exception exception)
		{
			Prints.printObjectState(CgroupMemoryCollectorPlugin.class, this, mLogger);
			mLogger.error(exception.getMessage(), exception);
		}
	}

	/**
	* Method will read file data from  Files for respective cgroup into StringBuilder.
	* StringBuilder data will be kept in the FileData HashMap. And clear after breakdown and
	* converting them in to json
	*/
	private void collectFileData(String pCgroupName)
	{
		try
		{
			if (!moFileObjectMap.containsKey(pCgroupName))
			{
				moFileObjectMap.put(pCgroupName, new HashMap<String, RandomAccessFile>());
				// The empty map must exist before createFileObject, which looks it up by cgroup
				// name.
				createFileObject(pCgroupName);
			}
			HashMap<String, RandomAccessFile> objectMap = moFileObjectMap.get(pCgroupName);

			for (String fileChildKey : objectMap.keySet())
			{
				moRandomAccessFile = objectMap.get(fileChildKey);
				StringBuilder sb = new StringBuilder();
				String line = moRandomAccessFile.readLine();
				while (line != null)
				{
					sb.append(line);
					sb.append("\n");
					line = moRandomAccessFile.readLine();
				}

				// Rewinding lets the next run read the file from the start through the same
				// handle.
				moRandomAccessFile.seek(0);
				moFileData.put(fileChildKey, sb.toString());

			}

		}
		catch (IOException ioe)
		{
			Prints.printObjectState(CgroupMemoryCollectorPlugin.class, this, mLogger);
			mLogger.error(ioe.getMessage(), ioe);
			// - remove the cgroup if error occurs
			mhsCgroupList.remove(pCgroupName);
			mshortTotalCgroup--;
			//- Remove the cgroup from currentFileObjectMap
			HashMap<String, RandomAccessFile> removedFiles = moFileObjectMap.remove(pCgroupName);
			if (removedFiles != null)
			{
				for (RandomAccessFile file : removedFiles.values())
				{
					try
					{
						file.close();
					}
					catch (IOException closeError)
					{
						mLogger.error(closeError.getMessage(), closeError);
					}
				}
			}
			moFileData.clear();
		}
	}

	/**
	* Method will create individual File object to read from file
	*
	* @param pCgroupName cgroup name
	*/

	private void createFileObject(String pCgroupName) throws FileNotFoundException
	{
		StringBuffer filePath = new StringBuffer();
		filePath.append("/sys/fs/cgroup/memory/system.slice/");
		filePath.append(pCgroupName);
		filePath.append("/");
		RandomAccessFile randomAccessFile;
		for (String filename : moFilenamesList)
		{
			if (!moFileObjectMap.get(pCgroupName).containsKey(filename))
			{
				filePath.append(filename);
				randomAccessFile = new RandomAccessFile(filePath.toString(), "r");
				moFileObjectMap.get(pCgroupName).put(filename, randomAccessFile);
				// Trims the file name back off so the buffer again ends with the cgroup directory.
				filePath.delete(filePath.length() - filename.length(), filePath.length());
			}
		}

	}

	private void closeFileObject()
	{
		Iterator<Map.Entry<String, HashMap<String, RandomAccessFile>>> fileIterator = moFileObjectMap.entrySet()
			.iterator();
		Iterator<Map.Entry<String, RandomAccessFile>> fileObjIterator;
		try
		{
			while (fileIterator.hasNext())
			{
				fileObjIterator = fileIterator.next().getValue().entrySet().iterator();
				while (fileObjIterator.hasNext())
				{
					RandomAccessFile file = fileObjIterator.next().getValue();
					file.close();
					fileObjIterator.remove();
				}

				fileIterator.remove();
			}
			moFileObjectMap.clear();
		}
		catch (IOException ioe)
		{
			Prints.printObjectState(CgroupMemoryCollectorPlugin.class, this, mLogger);
			mLogger.error(ioe.getMessage(), ioe);
		}
	}

	private void getUpdatedMetricsList() throws SQLException
	{

		// Will return only updated metric list
		Hashtable<String, Integer> updatedMetricTable = moCache.getMetricsForSource("cgroupMemory",
				moSimpleDateFormat.format(moCalendarInstance.getTime()));
		// Value 1 enables a metric and any other value disables it; the set must already exist,
		// which init ensures.
		for (Map.Entry<String, Integer> tableIterator : updatedMetricTable.entrySet())
		{
			if (tableIterator.getValue() == 1)
			{
				moCurrentEnabledMetricList.add(tableIterator.getKey());
			}
			else
			{
				moCurrentEnabledMetricList.remove(tableIterator.getKey());
			}
		}

	}
	//------------------------------------------------------------------------------
	/**
	* Prepares the JSON payload for the cgroup: epoch, cgroup name,
	* metric type and the collected metric values
	 */
	public String prepareDataToPublish(String pCgroupName)
	{
		// These fields share the map with the metrics, so a metric with the same name is
		// overwritten.
		moMetricMap.put("epoch", Long.toString(Instant.now().toEpochMilli()));
		moMetricMap.put("cgroupName", pCgroupName);
		moMetricMap.put("metricType", "cgroupMemory");
		JsonObject finalJson = new JsonObject();
		// Payload shape:
		// {"sshd.service":{"epoch":"...","cgroupName":"sshd.service","metricType":"cgroupMemory",...}};
		// every value is a string.
		finalJson.add(pCgroupName, moGsonObj.toJsonTree(moMetricMap));
		return finalJson.toString();
	}

	//-----------------------------------------------------------------------------
	void convertToMap()
	{

		// A one-token line is stored under the file name, e.g. memory.usage_in_bytes holding
		// "1048576"; longer lines are read as key/value pairs, e.g. "cache 4096" gives cache=4096.
		// A line with an odd token count throws NoSuchElementException and ends the run for all
		// cgroups.
		for (String name : moFileData.keySet())
		{
			StringTokenizer multiTokenizer = new StringTokenizer(moFileData.get(name), "\n");
			while (multiTokenizer.hasMoreTokens())
			{
				StringTokenizer linetoken = new StringTokenizer(multiTokenizer.nextToken(), " ");
				// a single value line is stored under the file name, otherwise "key value" pairs
				if (linetoken.countTokens() == 1)
				{
					moValueStr = linetoken.nextToken();
					if (moCurrentEnabledMetricList.contains(name))
					{
						moMetricMap.put(name, moValueStr);
					}
					else
					{
						// Remove from the metric data, if configured to be ignored
						moMetricMap.remove(name);
					}
				}
				else
				{
					while (linetoken.hasMoreTokens())
					{
						moKeyStr = linetoken.nextToken();
						moValueStr = linetoken.nextToken();
						if (moCurrentEnabledMetricList.contains(moKeyStr))
						{
							moMetricMap.put(moKeyStr, moValueStr);
						}
						else
						{
							// Remove from the metric data, if configured to be ignored
							moMetricMap.remove(moKeyStr);
						}

					}
				}
			}

		}

	}
}
