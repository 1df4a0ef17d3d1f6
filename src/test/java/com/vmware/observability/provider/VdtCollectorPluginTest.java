package com.vmware.observability.provider;

import static org.junit.Assert.assertEquals;

import com.vmware.agent.AgentService;
import com.vmware.observability.network.BusRig;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * VdtCollectorPlugin, run by the scheduler every second, against the agent stand-in (its own
 * surefire run sets AGENT_BASE_URL to port 3402), which is started only after the plugin's first
 * start has failed: the plugin retries, then creates its query and stream and attaches each period.
 */
public class VdtCollectorPluginTest {
	@Test
	public void createsQueryAndStreamThenAttaches() throws Exception {
		BusRig rig = new BusRig();
		Files.write(rig.dir.resolve("servers.json"),
				"[{\"id\":\"vc1\",\"hostnameOrIp\":\"127.0.0.1:3402\",\"token\":\"{\\\"token\\\":\\\"saml-1\\\"}\"}]".getBytes());
		rig.start("\"vdt\": {\"type\": \"periodic\", \"class\": \"com.vmware.observability.provider.VdtCollectorPlugin\","
				+ " \"fingerPrint\": \"1\", \"period\": 1, \"runlength\": 1}");
		Thread.sleep(1500);
		AgentService agent = new AgentService(3402, System.getenv("AGENT_SESSION_ID"), rig.dir + "/servers.json");
		agent.start();
		for (int i = 0; i < 100 && agent.getVdt().calls().size() < 5; i++) {
			Thread.sleep(100);
		}
		agent.stop();
		String queries = "com.vmware.stats.provider.queries.", stream = "com.vmware.stats.provider.stream.";
		List<String> expected = Arrays.asList(queries + "create", queries + "list", stream + "create", stream + "attach", stream + "attach");
		assertEquals(expected, agent.getVdt().calls().subList(0, 5));
	}
}
