/*
 * Static helpers for the observers: running an external command and capturing its output, working
 * out which services can be monitored from a services JSON file and a layout file, reading
 * per-service CPU shares and memory limits, reading the system clock tick rate, and reading
 * observability settings with typed defaults. getInitialMemLimits builds on runCommand, and
 * getDefaultLimitFromProperty builds on getObservabilityProperty, which reads the shared Cache
 * singleton. The only shared state is the static logger.
 */
package com.vmware.observability.observer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.vmware.observability.common.Cache;
import com.vmware.stellar.common.MessageConstants;
import com.vmware.stellar.subprocess.SubProcess;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ObserverUtils {
    /**
     * Runs cmd and returns the output of cmd.
     *
     * @param cmd command line, split on whitespace
     * @return error output and standard output together, trimmed
     * @throws IOException
     */
    public static final String runCommand(String cmd) throws IOException {
        // No quoting is honoured, so an argument that itself contains spaces cannot be passed
        // through this method.
        List<String> mCmdList = Arrays.asList(cmd.split("\\s+"));
        StringBuilder mCmdOutput = new StringBuilder();
        String mEachline = null;
        try {
            Process procObj = new ProcessBuilder().command(mCmdList).redirectErrorStream(true).start();

            // Error output is merged into standard output, so error lines appear in the returned
            // text in the order the command wrote them.
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(procObj.getInputStream()));

            // Read the output from the command
            while ((mEachline = stdInput.readLine()) != null) {
                // readLine strips line terminators, so each line gets "\n" back. The trim on
                // return then removes the final newline and any surrounding whitespace.
                mCmdOutput.append(mEachline).append("\n");
            }
        } catch (IOException e) {
            // The failure is logged and then rethrown, so callers still see the IOException.
            mLogger.error(String.format(MessageConstants.gsExceptionDetails, "IO exception while getting initial limits"));
            throw e;
        }
        return mCmdOutput.toString().trim();
    }

    /**
     * Method that returns all the VMcom service list, those cae be monitored
     */

    public static final Set<String> getServiceList () throws IOException {
        Set<String> mServiceList = new HashSet<>();
        // The reader is opened before the try block, so a missing file throws
        // FileNotFoundException straight to the caller.
        JsonReader mJsonReader = new JsonReader(new FileReader("/usr/lib/vmware-visl-integration/config/services.json"));
        JsonObject mJsonObject;
        List<String> fl;
        try {
            JsonParser mJsonParser = new JsonParser();
            // The cast requires the top-level JSON value to be an object; any other shape throws
            // ClassCastException.
            mJsonObject = (JsonObject) mJsonParser.parse(mJsonReader);
            fl = Files.readAllLines(Paths.get("/etc/vmware/service-layout.mfx"));
        } finally {
            if (mJsonReader != null)
                mJsonReader.close();
        }
        // The layout lines are joined into one string, so the check below is a plain substring
        // test over the whole file. For example, a key "abc" matches if any line contains "abcd".
        String lines = String.join("\n", fl);

        Iterator<Map.Entry<String, JsonElement>> iteratorFiles = mJsonObject.entrySet().iterator();
        while (iteratorFiles.hasNext()) {
            String mServiceName = iteratorFiles.next().getKey();
            // These two keys are added under their own names, whether or not they appear in the
            // layout file.
            if(mServiceName.equalsIgnoreCase("vsphere-client") | mServiceName.equalsIgnoreCase("vcha")) {
                mServiceList.add(mServiceName);
            } else {
                JsonObject mServiceInfo = mJsonObject.get(mServiceName).getAsJsonObject();
                if (lines.contains(mServiceName)) {
                    // Every other service is added under the appliance.serviceName value of its
                    // JSON entry, not under its key. The returned set can therefore hold names
                    // that differ from the JSON keys.
                    mServiceList.add(mServiceInfo.get("appliance").getAsJsonObject().get("serviceName").getAsString());
                }
            }
        }
        return mServiceList;
    }

    public static int getInitialMemLimits(String serviceName) throws IOException {
        String memInMBStr = null;
        try {
            // A leading or trailing double quote and every newline are stripped before parsing.
            // For example, output "\"512\"" parses to 512. A non-numeric result throws
            // NumberFormatException, which is not caught here.
            memInMBStr = ObserverUtils.runCommand("/usr/bin/python /usr/sbin/cloudvm-ram-size " + serviceName).replaceAll("^\"|\"$|\n", "");
            return Integer.parseInt(memInMBStr);
        } catch (IOException e) {
            mLogger.error(String.format(com.vmware.observability.common.MessageConstants.gsObsErrorMemoryLimit, serviceName),e);
            throw e;
        }
    }

    /**
     * Lines starting with "#" and blank lines are skipped. On IOException the map returned may be
     * empty or only partly filled.
     */
    public static final HashMap<String, Integer> getServiceCpuSharesMap() {
        HashMap<String, Integer> mServiceNameCpuSharesMap = new HashMap<>();

        // Comment lines and blank lines are dropped before each line is parsed into the map.
        try (Stream<String> lines = Files.lines(Paths.get("/etc/vmware/service-layout.mfx"))
                .filter(line -> !line.startsWith("#") && !line.isBlank())) {

            Consumer<String> display = line -> populateMap(line, mServiceNameCpuSharesMap);
            lines.forEach(display);

        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return mServiceNameCpuSharesMap;
    }

    private static final void populateMap(String line, HashMap<String, Integer> mServiceNameCpuSharesMap) {
        // The line is split on whitespace. Column index 1 is taken as the key and the last column
        // as the value, so "a svc b 1024" puts svc→1024. A non-numeric last column throws
        // NumberFormatException out of getServiceCpuSharesMap, because only IOException is caught
        // there.
        String[] splitArray = line.split("\\s+");
        // A "-" in the key column means the line adds no entry. A repeated key keeps the value
        // from its last line.
        if(!splitArray[1].equals("-")) {
            mServiceNameCpuSharesMap.put(splitArray[1], Integer.parseInt(splitArray[splitArray.length - 1]));
        }
    }

    public static String readFileToString(String fileName) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(fileName));
        try {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            while (line != null) {
                // Every line, including the last, gets "\n", so a non-empty result always ends
                // with a newline. An empty file gives "".
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
            return sb.toString();
        } finally {
            br.close();
        }
    }

    public static float getSystemClockTicks() {
        SubProcess subProcess = new SubProcess();
        String[] cmd = {"/bin/bash", "-c", "getconf CLK_TCK"};
        String systemClockTicks = null;
        try {
            systemClockTicks = subProcess.execute(cmd);
            // A null result returns the fallback of 100 without logging. Exceptions, including a
            // parse failure, log a warning and fall through to the same value.
            if(systemClockTicks == null){
                return 100.0F;
            }
            return Float.parseFloat(systemClockTicks);
        } catch (Exception e) {
            mLogger.warn(String.format(com.vmware.observability.common.MessageConstants.gsErrSystemClockTicks, 100, e.getLocalizedMessage()));
        }
        return 100.0F;
    }

    /**
     * Get value for a particular parameter from the observability settings
     * @param key : Key for getting value
     * @return : Value of the setting, or null if it could not be read
     */
    public static String getObservabilityProperty(String key) {
        try {
            // Any exception from the cache becomes null, which getDefaultLimitFromProperty treats
            // the same as a missing setting.
            return Cache.getInstance().getObservabilitySetting(key);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Number getDefaultLimitFromProperty(String key, Number defaultValue) {
        String propertyValue = ObserverUtils.getObservabilityProperty(key);
        Number defaultMetricValue = defaultValue;
        try {
            if (null == propertyValue) {
                return defaultMetricValue;
            } else if (defaultValue instanceof Long) {
                defaultMetricValue = Long.parseLong(propertyValue);
            } else if (defaultValue instanceof Float) {
                defaultMetricValue = Float.parseFloat(propertyValue);
            } else if (defaultValue instanceof Integer) {
                defaultMetricValue = Integer.parseInt(propertyValue);
            }
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
        return defaultMetricValue;
    }

    public static Log mLogger = LogFactory.getLog(ObserverUtils.class);
}
