package com.vmware.observability.observer;

import static org.junit.Assert.assertEquals;

import com.vmware.observability.common.Constants;
import com.vmware.observability.common.SchedulerFixture;

import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SqlWriter as the default plugin file lists it, run by the scheduler, fed on the bus with messages
 * shaped as the system collectors publish them; rows are read back from a temporary stats database.
 * The tablespace case reads the PostgreSQL server of /etc/vmware-vpx/vcdb.java.properties.
 */
public class SqlWriterTest {
	private static SchedulerFixture fixture;

	@BeforeClass
	public static void startScheduler() throws Exception {
		fixture = new SchedulerFixture();
		sh("bash files/etc/vmware-observability/scripts/setupstatsdb.sh " + fixture.moDir + "/stats.sqlite");
		Constants.gsDefaultStatSqliteDbPath = fixture.moDir + "/stats.sqlite";
		fixture.plugin("sqlWriter").start();
	}

	private static void sh(String command) throws Exception {
		assertEquals(0, new ProcessBuilder("/bin/bash", "-c", command).inheritIO().start().waitFor());
	}

	private static void post(String producer, String topic, String system) {
		fixture.post(producer, topic, "{\"system\":" + system + "}");
	}

	/** The rows of a query as "a|b|..." strings, once it returns at least n (waiting up to 10 s). */
	private static List<String> rows(int n, String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < 100 && rows.size() < n; i++, Thread.sleep(100)) {
			rows.clear();
			try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + fixture.moDir + "/stats.sqlite");
					ResultSet rs = c.createStatement().executeQuery(sql)) {
				while (rs.next()) {
					String row = rs.getString(1);
					for (int col = 2; col <= rs.getMetaData().getColumnCount(); col++)
						row += "|" + rs.getString(col);
					rows.add(row);
				}
			}
		}
		return rows;
	}

	private static String netdev(long epoch, long bytes, long packets, long drops) {
		StringBuilder s = new StringBuilder("{\"epoch\":\"" + epoch + "\",\"metricType\":\"netdev\"");
		// SqlWriter reads every interface listed in /sys/class/net, as NetworkDeviceStat sends them.
		for (String i : new File("/sys/class/net").list())
			for (String dir : new String[]{"Receive", "Transmit"})
				s.append(String.format(",\"%1$s.%2$s.bytes\":\"%3$d\",\"%1$s.%2$s.packets\":\"%4$d\",\"%1$s.%2$s.errs\":\"0\","
						+ "\"%1$s.%2$s.drop\":\"%5$d\"", i, dir, bytes, packets, drops));
		return s.append("}").toString();
	}

	@Test
	public void writesMemoryNetworkStorageAndCpuRows() throws Exception {
		post("MemoryStatCollectorPlugin", "collector", "{\"MemTotal\":\"8000\",\"MemAvailable\":\"2000\",\"SwapTotal\":\"400\","
				+ "\"SwapFree\":\"300\",\"epoch\":\"1700000000500\",\"metricType\":\"meminfo\"}");
		post("NetworkDeviceStatCollectorPlugin", "collector", netdev(1700000000000L, 1000, 100, 0));
		Thread.sleep(500); // the bus delivers asynchronously; the first sample must arrive first
		post("NetworkDeviceStatCollectorPlugin", "collector", netdev(1700000064000L, 1049576, 1100, 5));
		post("FileSystemMonitor", "filesystem", "{\"/\":{\"totalSpace\":\"120\",\"usedSpace\":\"30\",\"freeSpace\":\"90\"},"
				+ "\"unit\":\"MB\",\"metricType\":\"filesystem\",\"epoch\":\"1700000000000\"}");
		post("CpuStatCollectorPlugin", "system", "{\"cpuUsage\":\"42.5\",\"epoch\":\"1700000000000\",\"metricType\":\"stat\"}");

		assertEquals("[1700000000|75.0|25.0]", rows(1, "SELECT * FROM stat_memory").toString());
		// 1,048,576 bytes and 1000 packets in 64 s; 5 drops of 1000 packets.
		assertEquals("[1700000064|16.0|15.625|0.0|0.005|16.0|15.625|0.0|0.005]",
				rows(1, "SELECT timestamp, rx_activity, rx_packetRate, rx_error, rx_drop, tx_activity, tx_packetRate, tx_error,"
						+ " tx_drop FROM stat_network WHERE interface_name='lo'").toString());
		assertEquals("[1700000000|/|122880.0|25.0|30720.0]", rows(1, "SELECT * FROM stat_storage WHERE mount_point='/'").toString());
		assertEquals("[1700000000|42.5]", rows(1, "SELECT * FROM stat_cpu").toString());
	}

	@Test
	public void writesTablespaceSizesForTheSeatMount() throws Exception {
		Properties vcdb = new Properties();
		vcdb.load(new FileReader(Constants.gsDefaultVcdbPropsPath));
		double kb;
		try (Connection c = DriverManager.getConnection(vcdb.getProperty("url"), vcdb.getProperty("username"),
				vcdb.getProperty("password"))) {
			c.createStatement().execute("CREATE TABLE IF NOT EXISTS sqlwriter_test TABLESPACE hs1 AS SELECT 1 AS x");
			ResultSet rs = c.createStatement().executeQuery("SELECT pg_tablespace_size('hs1')/1024");
			rs.next();
			kb = rs.getDouble(1);
		}
		post("FileSystemMonitor", "filesystem", "{\"/storage/seat\":{\"totalSpace\":\"1000\",\"usedSpace\":\"10\"},"
				+ "\"unit\":\"MB\",\"metricType\":\"filesystem\",\"epoch\":\"1700000100000\"}");
		// Sizes in KB (the other tablespaces are empty); util is the share of the mount's 1000 MB = 1,024,000 KB.
		assertEquals(true, kb > 0);
		assertEquals(String.format("[alarms|0.0|1, daily_stats|0.0|1, events|0.0|1, hourly_stats|%1$s|1, monthly_stats|0.0|1,"
				+ " stats|%1$s|1, tasks|0.0|1, yearly_stats|0.0|1]", kb), rows(8, "SELECT name, total_size,"
				+ " round(util * 10240, 6) = total_size FROM stat_tablespace WHERE timestamp=1700000100 ORDER BY name").toString());
	}
}
