/*
 * Turns metric messages into rows of the stat SQLite database. onStart loads the request_mapping
 * table, which names the target table for each metric type, and lists the network interfaces.
 * execute takes the "system" object of each message, and writeMetricInfoToStatDB picks a branch by
 * its metricType. Memory, CPU and storage rows come straight from one message. Network rows are
 * rates derived from the difference between this message's cumulative counters and those kept from
 * the previous netdev message. A filesystem entry for /storage/seat also triggers a Postgres query
 * of tablespace sizes, stored with their share of that mount's scaled size.
 */
package com.vmware.observability.observer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.observability.common.Constants;
import com.vmware.observability.observer.util.MetricCpuDetails;
import com.vmware.observability.observer.util.MetricMemoryDetails;
import com.vmware.observability.observer.util.MetricNetworkDetails;
import com.vmware.observability.observer.util.MetricStorageDetails;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.MessageConstants;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.db.DbConnectorException;
import com.vmware.stellar.db.PostgresConnector;
import com.vmware.stellar.db.SqliteConnector;
import com.vmware.stellar.plugin.Daemon;
import com.vmware.stellar.subprocess.SubProcess;
import com.vmware.stellar.subprocess.SubProcessException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.postgresql.util.PSQLException;

/**
 * sqlWriter to update Stat DB.
 *
 */
public class SqlWriter extends Daemon {

    private JsonParser moParser;
    /**
     * Stat database connection shared by every insert; opened at construction and closed in
     * onStop.
     */
    private SqliteConnector mSqlite = new SqliteConnector(Constants.gsDefaultStatSqliteDbPath);
    private static Log moLogger = LogFactory.getLog(SqlWriter.class);
    /**
     * Metric type to stat table name, filled once by loadRequestMap during onStart.
     */
    private HashMap<String, String> requestMap;
    /**
     * Interface name to its eight cumulative counters from the last netdev message, keyed by the
     * tx and rx constants below. An interface's first message only fills this and writes no row.
     */
    private HashMap<String, HashMap<String, Double>> mhmPreviousNetworkStats;
    /**
     * Static, so each new instance replaces the subprocess and clears the interface list for every
     * instance.
     */
    private static SubProcess moSubProcess;
    /**
     * Epoch second of the last netdev message that got through all interfaces. One value serves
     * all interfaces, so they share one sampling period.
     */
    private long mlLastNetStatsEpoch;
    private static String[] msNetworkInterfaceNameList;

    private static final String msTxBytes = "tx.bytes";
    private static final String msTxPackets = "tx.packets";
    private static final String msTxDrops = "tx.drops";
    private static final String msTxErrors = "tx.errors";
    private static final String msRxBytes = "rx.bytes";
    private static final String msRxPackets = "rx.packets";
    private static final String msRxDrops = "rx.drops";
    private static final String msRxErrors = "rx.errors";

    public SqlWriter() throws ClassNotFoundException, SQLException, DbConnectorException {
        super(moLogger);
        moParser = new JsonParser();
        requestMap = new HashMap<String, String>();
        mhmPreviousNetworkStats = new HashMap<>();
        moSubProcess = new SubProcess();
        msNetworkInterfaceNameList = null;
    }

    /**
     * Retrieve tablespace (name) stats.
     * @param tblSpc Table space
     * @param conn PostgresConnector
     * @return Table space size
     * @throws SQLException SQL errors
     * @throws DbConnectorException Connector errors
     */
    private Double queryTblspcSize(String tblSpc, PostgresConnector conn)
            throws SQLException, DbConnectorException {
        String query;
        ResultSet rs = null;
        Double size = 0.0;
        // pg_tablespace_size returns bytes, and dividing by the integer 1024 in SQL truncates to
        // whole kilobytes, so 5000000 bytes gives 4882.
        query = String.format("SELECT (pg_tablespace_size('%s')/(1024)) AS size_in_kb;", tblSpc);
        rs = conn.query(query);
        // If several rows arrive the last one wins; no rows leaves 0.0.
        while (rs.next()) {
            size = rs.getDouble("size_in_kb");
        }
        rs.close();
        return size;
    }

    /**
     * Retrieve table space size for all stats tables and the other configured tablespaces
     * @return K-V map of tablespace name and size.
     */
    private Map<String, Double> getTblSpcSize() {
        Map<String, Double> data = new HashMap<>();
        String totalStatsName = "stats";
        Double totalStatsSize = 0.0;
        PostgresConnector conn = null;
        ResultSet rs = null;
        try {
            // A new Postgres connection is opened on each call and closed in the finally block
            // below.
            conn = new PostgresConnector(Constants.gsDefaultVcdbPropsPath);
            if (conn != null) {
                // hs1 to hs4 are relabelled with readable names, any other stats tablespace keeps
                // its own name, and all of them add to the stats total.
                for (String statsTblspc : Constants.gsVcdbStatsTblSpcs) {
                    String statsName = statsTblspc;
                    switch (statsName) {
                        case "hs1":
                            statsName = "hourly_stats";
                            break;
                        case "hs2":
                            statsName = "daily_stats";
                            break;
                        case "hs3":
                            statsName = "monthly_stats";
                            break;
                        case "hs4":
                            statsName = "yearly_stats";
                            break;
                        default:
                            break;
                    }
                    Double size =  queryTblspcSize(statsTblspc, conn);
                    data.put(statsName, size);
                    totalStatsSize += size;
                }
                // These names get an "s" appended and are not counted in the stats total.
                for (String tblspc : Constants.gsVcdbEatTblSpcs) {
                    String statsName = tblspc + "s";
                    Double size = queryTblspcSize(tblspc, conn);
                    data.put(statsName, size);
                }
            }
        } catch (PSQLException pe) {
            // PSQLException is listed before the general catch, so a Postgres failure logs a
            // warning rather than an error. Sizes read before any failure stay in the map.
            moLogger.warn("Failed to get Postgres Connection.");
        } catch (Exception e) {
            moLogger.error("Failed to query tablespace size : ", e);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException sqle) {
                moLogger.error(sqle.getMessage(), sqle);
            }
        }
        // Put even after a failure, so the returned map always holds at least the stats entry,
        // possibly 0.0.
        data.put(totalStatsName, totalStatsSize);
        return data;
    }

    @Override
    public void register() throws Exception {
        // empty register
    }

    @Override
    public void unregister() throws Exception {
        // empty unregister
    }

    @Override
    public void cleanup() throws Exception {
        // empty cleanup
    }

    @Override
    public boolean onStart() throws Exception {
        try {
            // Without the mapping no insert would have a table, so a database failure here fails
            // the start.
            loadRequestMap();
        } catch (SQLException sqle) {
            Prints.printObjectState(SqlWriter.class, this, moLogger);
            moLogger.error(sqle.getMessage(), sqle);
            return false;
        }
        try {
            // A failure here is only logged. The interface list stays null, and netdev messages
            // then write nothing.
            getInterfaces();
        } catch (Exception e) {
            moLogger.error(e.getMessage(), e);
        }
        return true;
    }

    @Override
    public void onStop() throws Exception {
        if (mSqlite != null) {
            mSqlite.close();
        }
        // Drops the parser and mapping after the connection is closed; the interface list and
        // previous counters are left as they are.
        moParser = null;
        requestMap = null;
    }

    @Override
    public void deflate() throws Exception {
        // empty deflate
    }

    @Override
    protected void execute() throws Exception {
        // Stub execution empty
    }

    /**
     * Loads the metric type to stat table mapping from DB.
     *
     * @throws SQLException
     * @throws DbConnectorException
     *
     */
    private void loadRequestMap() throws SQLException, DbConnectorException {
        try {
            // A later row with the same metric_type overwrites an earlier one.
            ResultSet resultSet = mSqlite.query("SELECT metric_type, stat_table_name FROM request_mapping");
            while (resultSet.next()) {
                requestMap.put(resultSet.getString(1), resultSet.getString(2));
            }
            resultSet.close();
        } catch (SQLException | DbConnectorException e) {
            moLogger.error(MessageConstants.gsDbConnectionFailed, e);
            // Rethrown so onStart can catch it and return false.
            throw e;
        }

    }

    @Override
    protected void execute(Message message) throws Exception {
        // Parse errors and a missing "system" key arise outside the try and leave this method;
        // only failures inside writeMetricInfoToStatDB are logged here.
        JsonObject messageObject = (JsonObject) moParser.parse(message.getMessage());
        JsonObject jsonMessage = messageObject.get("system").getAsJsonObject();
        if (moLogger.isDebugEnabled())
            moLogger.debug("Json message" + jsonMessage);
        try {
            writeMetricInfoToStatDB(jsonMessage);
            message = null;
        } catch (Exception e) {
            moLogger.error(e.getMessage(), e);
        }
    }

    /**
     *
     * @param jsonMessage: jsonMessage to lower layer for processing
     */
    private void writeMetricInfoToStatDB(JsonObject jsonMessage) throws Exception {
        // The epoch field is in milliseconds, and integer division truncates it to seconds, so
        // 5000123 becomes 5000.
        long epoch = Long.parseLong(jsonMessage.get("epoch").getAsString()) / 1000;
        String metricType = jsonMessage.get("metricType").getAsString();
        if (metricType == null) {
            moLogger.error(com.vmware.observability.common.MessageConstants.gsErrMetricType);
            throw new Exception(com.vmware.observability.common.MessageConstants.gsErrMetricType);
        }
        // The table name is formatted into each statement, while the values are bound as
        // parameters.
        String tablename = requestMap.get(metricType);
        switch (metricType) {
            case "meminfo":
                MetricMemoryDetails metricMemoryDetails = getMemoryInfo(jsonMessage);
                String insertToStatMemoryTable = String
                        .format("INSERT INTO %s (timestamp, usage, swap_usage) " + "VALUES (?, ?, ?)", tablename);
                try {
                    mSqlite.execute(insertToStatMemoryTable, epoch, metricMemoryDetails.getMemUsage(),
                            metricMemoryDetails.getSwapUsage());
                } catch (SQLException | DbConnectorException e) {
                    moLogger.error(String.format(MessageConstants.gsSqlException, insertToStatMemoryTable));
                }
                break;

            case "netdev":
                if (msNetworkInterfaceNameList != null) {
                    // getNetworkInfo returns null for an interface's first sample, so no row is
                    // written for it that time.
                    for (String interfaceName : msNetworkInterfaceNameList) {
                        MetricNetworkDetails metricNetworkDetails = getNetworkInfo(jsonMessage, interfaceName, epoch);
                        if (metricNetworkDetails != null) {
                            String insertToStatNetworkTable = String.format(
                                    "INSERT INTO %s (timestamp, interface_name, rx_activity, " +
                                            "rx_packetRate, rx_error, rx_drop, tx_activity, " +
                                            "tx_packetRate, tx_error, tx_drop) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", tablename);
                            try {
                                mSqlite.execute(insertToStatNetworkTable, epoch, interfaceName,
                                        metricNetworkDetails.getRxActivity(), metricNetworkDetails.getRxPacketRate(),
                                        metricNetworkDetails.getRxError(), metricNetworkDetails.getRxDrop(),
                                        metricNetworkDetails.getTxActivity(), metricNetworkDetails.getTxPacketRate(),
                                        metricNetworkDetails.getTxError(), metricNetworkDetails.getTxDrop());
                            } catch (SQLException | DbConnectorException e) {
                                moLogger.error(String.format(MessageConstants.gsSqlException,insertToStatNetworkTable));
                            }
                        }
                    }
                    // Set after the loop so every interface in one message sees the same period;
                    // updating inside the loop would give later interfaces a period of zero. An
                    // exception from getNetworkInfo leaves before this line, so the next message
                    // measures from the older epoch.
                    mlLastNetStatsEpoch = epoch;
                }
                break;
            case "filesystem":
                // Every key of the system object is tried, not only mount points.
                for (String diskInfoKey : jsonMessage.keySet()) {
                    try {
                        // Non-object entries such as epoch and metricType make getAsJsonObject
                        // throw IllegalStateException, which the catch below logs before moving
                        // on. Objects lacking either space field are skipped without a log.
                        JsonObject diskInfo = jsonMessage.get(diskInfoKey).getAsJsonObject();
                        if (diskInfo.has("totalSpace") && diskInfo.has("usedSpace")) {
                            MetricStorageDetails metricStorageDetails = getStorageInfo(diskInfo);
                            // The total is scaled by 1024 before it is stored and before it
                            // divides the tablespace sizes; the used value is scaled the same way.
                            Double totalSpace = metricStorageDetails.getTotalSpace() * 1024;
                            String insertToStatStorageTable = String.format(
                                    "INSERT INTO %s (timestamp, mount_point, totalSize, " + "util, used) VALUES (?, ?, ?, ?, ?)",
                                    tablename);
                            try {
                                mSqlite.execute(insertToStatStorageTable, epoch, diskInfoKey, totalSpace,
                                        metricStorageDetails.getUtil(), (metricStorageDetails.getUsedSpace() * 1024));
                            } catch (SQLException | DbConnectorException e) {
                                moLogger.error(String.format(MessageConstants.gsSqlException, insertToStatStorageTable));
                            }
                            // Only this mount, in any letter case, triggers the tablespace query,
                            // once per matching key.
                            if (diskInfoKey.equalsIgnoreCase("/storage/seat")) {
                                // getTblSpcSize always adds the stats total, so this map is never
                                // empty here.
                                Map<String, Double> tblSpcs = getTblSpcSize();
                                if (!tblSpcs.isEmpty()) {
                                    for (Map.Entry<String, Double> entry : tblSpcs.entrySet()) {
                                        if (moLogger.isDebugEnabled())
                                            moLogger.debug(String.format("Size for %s is %f", entry.getKey(),
                                                    entry.getValue()));
                                        Double tblspcTotalSize = entry.getValue();
                                        // Tablespace kilobytes over the scaled mount size as a
                                        // percent. A total of 100 scales to 102400, and a
                                        // tablespace of 10240 gives 10.0.
                                        Double tblspcUtil = entry.getValue() / totalSpace * 100;
                                        String statsName = entry.getKey();
                                        try {
                                            mSqlite.execute(
                                                    "INSERT INTO stat_tablespace (timestamp, name, total_size, util) "
                                                            + "VALUES (?, ?, ?, ?)",
                                                    epoch, statsName, tblspcTotalSize, tblspcUtil);
                                        } catch (SQLException | DbConnectorException e) {
                                            moLogger.error(String.format(MessageConstants.gsSqlException, "INSERT INTO stat_tablespace (timestamp, name, total_size, util) "
                                                    + "VALUES (?, ?, ?, ?)"));
                                            moLogger.error(e.getMessage(), e);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (IllegalStateException e) {
                        moLogger.error(e.getMessage(), e);
                    }
                }
                break;
            case "stat":
                MetricCpuDetails metricCpuDetails = getCpuInfo(jsonMessage);
                String insertToStatCpuTable = String.format("INSERT INTO %s (timestamp, util)" + " VALUES (?, ?)",
                        tablename);
                try {
                    mSqlite.execute(insertToStatCpuTable, epoch, metricCpuDetails.getCpuUtil());
                } catch (SQLException | DbConnectorException e) {
                    moLogger.error(String.format(MessageConstants.gsSqlException, insertToStatCpuTable));
                }
                break;
            default:
                moLogger.warn(String.format(com.vmware.observability.common.MessageConstants.gsUnsupportedMetric,
                        metricType));
                break;
        }
    }

    /**
     *
     * @param jsonMessage: gson message containing memory details.
     * @return Instance of MetricMemoryDetails containing processed data.
     * @throws Exception
     */
    private MetricMemoryDetails getMemoryInfo(JsonObject jsonMessage) throws Exception {
        long memTotal = Long.parseLong(jsonMessage.get("MemTotal").getAsString());
        long memAvailable = Long.parseLong(jsonMessage.get("MemAvailable").getAsString());
        // Used share of the total as a percent: MemTotal 8000 and MemAvailable 2000 give 75.0.
        double memUsage = ((double) (memTotal - memAvailable) / memTotal) * 100;
        long swapTotal = Long.parseLong(jsonMessage.get("SwapTotal").getAsString());
        long swapAvailable = Long.parseLong(jsonMessage.get("SwapFree").getAsString());
        // With SwapTotal 0 this is 0.0 divided by 0.0, which yields NaN rather than an exception.
        double swapUsage = ((double) (swapTotal - swapAvailable) / swapTotal) * 100;

        if (moLogger.isDebugEnabled()) {
            moLogger.debug("Memory Usage :" + memUsage);
            moLogger.debug("Swap Usage :" + swapUsage);
        }

        try {
            // Constructor failures are logged and rethrown, so execute logs them a second time.
            MetricMemoryDetails metricMemoryDetails = new MetricMemoryDetails(memAvailable, memTotal, memUsage,
                    swapAvailable, swapTotal, swapUsage);
            return metricMemoryDetails;
        } catch (Exception e) {
            moLogger.error(e.getMessage(), e);
            throw e;
        }

    }

    /**
     *
     * @param jsonMessage: gson message containing cpu details.
     * @return Instance of MetricCpuDetails containing processed data.
     * @throws Exception
     */
    private MetricCpuDetails getCpuInfo(JsonObject jsonMessage) throws Exception {
        // The value is stored as given, with no scaling.
        double cpuUtil = Double.parseDouble(jsonMessage.get("cpuUsage").getAsString());
        if (moLogger.isDebugEnabled()) {
            moLogger.debug("CPU Usage :" + cpuUtil);
        }

        try {
            MetricCpuDetails metricCpuDetails = new MetricCpuDetails(cpuUtil);
            return metricCpuDetails;
        } catch (Exception e) {
            moLogger.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     *
     * @param diskInfo: gson object containing the disk details.
     * @return Instance of MetricStorageDetails containing processed data.
     * @throws Exception
     */
    private MetricStorageDetails getStorageInfo(JsonObject diskInfo) throws Exception {

        double totalSpace = Double.parseDouble(diskInfo.get("totalSpace").getAsString());
        double usedSpace = Double.parseDouble(diskInfo.get("usedSpace").getAsString());
        // 25 used of 100 total gives 25.0. A total of 0 gives Infinity or NaN, not an exception.
        double util = (usedSpace / totalSpace) * 100;
        if (moLogger.isDebugEnabled()) {
            moLogger.debug("Utilization :" + util);
        }
        try {
            MetricStorageDetails metricStorageDetails = new MetricStorageDetails(totalSpace, usedSpace, util);
            return metricStorageDetails;
        } catch (Exception e) {
            moLogger.error(e.getMessage(), e);
            throw e;
        }
    }

    private MetricNetworkDetails getNetworkInfo(JsonObject jsonMessage, String interfaceName, long currentEpochSecs)
            throws Exception {
        try {
            if (moLogger.isDebugEnabled())
                moLogger.debug("Processing Interface : " + interfaceName);
            // Each counter is read from a key formed as "<interface>.Receive.<name>" or
            // "<interface>.Transmit.<name>". A missing key makes get return null and getAsString
            // throw; that is logged and rethrown, and it ends the whole netdev branch for this
            // message.
            double rxError = Double.parseDouble(
                    jsonMessage.get(String.format("%s.Receive.errs", interfaceName)).getAsString());
            double rxDrop = Double.parseDouble(
                    jsonMessage.get(String.format("%s.Receive.drop", interfaceName)).getAsString());
            double rxBytes = Double.parseDouble(
                    jsonMessage.get(String.format("%s.Receive.bytes", interfaceName)).getAsString());
            double rxPackets = Double.parseDouble(
                    jsonMessage.get(String.format("%s.Receive.packets", interfaceName)).getAsString());
            double txBytes = Double.parseDouble(
                    jsonMessage.get(String.format("%s.Transmit.bytes", interfaceName)).getAsString());
            double txPackets = Double.parseDouble(
                    jsonMessage.get(String.format("%s.Transmit.packets", interfaceName)).getAsString());
            double txError = Double.parseDouble(
                    jsonMessage.get(String.format("%s.Transmit.errs", interfaceName)).getAsString());
            double txDrop = Double.parseDouble(
                    jsonMessage.get(String.format("%s.Transmit.drop", interfaceName)).getAsString());
            MetricNetworkDetails metricNetworkDetails = null;

            HashMap<String, Double> previousStats = mhmPreviousNetworkStats.get(interfaceName);

            // With no earlier sample for this interface the method returns null and only stores
            // the baseline.
            if (previousStats != null) {
                // Calculate average rates from this sample and last sample.
                long samplingPeriod = currentEpochSecs - mlLastNetStatsEpoch;

                // Average TX drops / sample.
                double currentTxPackets = txPackets - (previousStats.get(msTxPackets));
                double currentTxDrops = txDrop - (previousStats.get(msTxDrops));
                double currentTxErrors = txError - (previousStats.get(msTxErrors));
                // Drops and errors are ratios per packet within the interval. With no new packets
                // the ratio is forced to 0.0 instead of 0 divided by 0.
                double txDropsPerSample = currentTxPackets == 0 ? 0.0 : currentTxDrops / currentTxPackets;
                double txErrorsPerSample = currentTxPackets == 0 ? 0.0 : currentTxErrors / currentTxPackets;
                // Example: tx bytes rising from 1000000 to 1614400 over 60 seconds give 614400 /
                // 60 / 1024 = 10.0 KB per second. 600 new packets give 10.0 packets per second,
                // and 6 new drops among them give a ratio of 0.01. A counter that falls between
                // samples makes its delta and rate negative.
                double txActivityKBPS = (txBytes - (previousStats.get(msTxBytes))) / samplingPeriod / 1024.0;
                double txPktRatePPS = currentTxPackets / samplingPeriod;

                // Average RX drops / sample.
                double currentRxPackets = rxPackets - (previousStats.get(msRxPackets));
                double currentRxDrops = rxDrop - (previousStats.get(msRxDrops));
                double currentRxErrors = rxError - (previousStats.get(msRxErrors));
                double rxDropsPerSample = currentRxPackets == 0 ? 0.0 : currentRxDrops / (currentRxPackets);
                double rxErrorsPerSample = currentRxPackets == 0 ? 0.0 : currentRxErrors / (currentRxPackets);
                double rxActivityKBPS = (rxBytes - (previousStats.get(msRxBytes))) / samplingPeriod / 1024.0;
                double rxPktRatePPS = currentRxPackets / samplingPeriod;

                metricNetworkDetails = new MetricNetworkDetails(rxErrorsPerSample, rxDropsPerSample, rxPktRatePPS,
                        rxActivityKBPS, txErrorsPerSample, txDropsPerSample, txPktRatePPS, txActivityKBPS);
            }

            // Save for the next sampling interval.
            HashMap<String, Double> currentStats = new HashMap<>();
            // Stored on every call, including the first, so the next message always has a
            // baseline; the whole map entry is replaced each time.
            currentStats.put(msTxBytes, txBytes);
            currentStats.put(msTxPackets, txPackets);
            currentStats.put(msTxDrops, txDrop);
            currentStats.put(msTxErrors, txError);
            currentStats.put(msRxBytes, rxBytes);
            currentStats.put(msRxPackets, rxPackets);
            currentStats.put(msRxDrops, rxDrop);
            currentStats.put(msRxErrors, rxError);
            mhmPreviousNetworkStats.put(interfaceName, currentStats);

            return metricNetworkDetails;
        } catch (Exception e) {
            moLogger.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Determines the network interface names listed under /sys/class/net.
     *
     * @throws InterruptedException
     * @throws IOException
     * @throws SubProcessException
     */
    private static void getInterfaces() throws InterruptedException, IOException, SubProcessException {
        // Each output line of listing /sys/class/net becomes one interface name after trimming.
        // Empty output yields an array holding one empty string. The result is written to the
        // static field shared by every instance.
        msNetworkInterfaceNameList = (moSubProcess.execute(new String[]{"/bin/bash", "-c", "ls /sys/class/net"}))
                .trim().split("\n");
    }

}
