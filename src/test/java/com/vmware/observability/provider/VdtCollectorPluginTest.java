package com.vmware.observability.provider;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.agent.AgentService;
import com.vmware.observability.network.BusRig;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * VdtCollectorPlugin, run by the scheduler every second, against the agent stand-in (its own
 * surefire run sets AGENT_BASE_URL to port 3402), which is started only after the plugin's first
 * start has failed: the plugin retries, then creates its query and stream and attaches each period,
 * logging the data it collects.
 */
public class VdtCollectorPluginTest {
	private static final Logger gLogger = Logger.getLogger(VdtCollectorPlugin.class.getName());

	@Test
	public void createsQueryAndStreamThenAttaches() throws Exception {
		List<String> collected = Collections.synchronizedList(new ArrayList<>());
		gLogger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				if (record.getMessage().startsWith("VDT data collected : {"))
					collected.add(record.getMessage());
			}
			public void flush() {}
			public void close() {}
		});
		BusRig rig = new BusRig();
		Files.write(rig.moDir.toPath().resolve("servers.json"),
				"[{\"id\":\"vc1\",\"hostnameOrIp\":\"127.0.0.1:3402\",\"token\":\"{\\\"token\\\":\\\"saml-1\\\"}\"}]".getBytes());
		rig.start("\"vdt\": {\"type\": \"periodic\", \"class\": \"com.vmware.observability.provider.VdtCollectorPlugin\","
				+ " \"fingerPrint\": \"1\", \"period\": 1, \"runlength\": 1}");
		Thread.sleep(1500);
		AgentService agent = new AgentService(3402, System.getenv("AGENT_SESSION_ID"), rig.moDir + "/servers.json");
		agent.start();
		for (int i = 0; i < 100 && collected.size() < 2; i++) {
			Thread.sleep(100);
		}
		agent.stop();
		// The second attach's data counts the calls served before it.
		List<String> invocations = new ArrayList<>();
		for (JsonElement point : JsonParser.parseString(collected.get(1).substring("VDT data collected : ".length())).getAsJsonObject()
				.getAsJsonObject("result").getAsJsonObject("output").getAsJsonArray("data")) {
			JsonObject p = point.getAsJsonObject();
			if (p.get("counter").getAsString().startsWith("operation.invocations"))
				invocations.add(p.get("service").getAsString() + "." + p.get("operation").getAsString() + "=" + p.get("value").getAsInt());
		}
		String queries = "com.vmware.stats.provider.queries.", stream = "com.vmware.stats.provider.stream.";
		assertEquals(Arrays.asList(queries + "create=1", queries + "list=1", stream + "attach=1", stream + "create=1"), invocations);
	}
}
