import com.vmware.appliance.observability.ConsumersDefinitions;
import com.vmware.appliance.observability.ConsumersTypes;
import com.vmware.appliance.observability.DefaultMetricsStub;
import com.vmware.appliance.observability.DefaultMetricsTypes;
import com.vmware.appliance.observability.ServicesStub;
import com.vmware.appliance.observability.ServicesTypes;
import com.vmware.appliance.observability.Topics;
import com.vmware.appliance.observability.internal.InternalFactory;
import com.vmware.appliance.observability.internal.Plugins;
import com.vmware.appliance.observability.internal.PluginsTypes;
import com.vmware.appliance.observability.internal.Settings;
import com.vmware.cis.SessionStub;
import com.vmware.observability.vapi.service.ObservabilitySvc;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.internal.bindings.StructValueBuilder;
import com.vmware.vapi.internal.bindings.Stub;

import java.time.Instant;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Does the host's part: starts the API service as ObservabilitySvc.main does, takes the provider of
 * its server and calls the API as a remote client would, printing what comes back: it logs in
 * (creates a session from a SAML token of a user in a group), calls with the session, logs out.
 * Arguments: the database (default: the scheduler's), the user and the user's group (default
 * administrator@vsphere.local, Administrators@vsphere.local).
 */
public class ApiClient {
	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			com.vmware.stellar.common.Constants.gsDefaultSqliteDbPath = args[0];
		}
		ObservabilitySvc service = ObservabilitySvc.getService(new String[] { "spring/observability-vlsi.xml" });
		service.start();
		ApiProvider api = service.getServer().getApiProvider();
		StubConfiguration config = login(api, args.length > 1 ? args[1] : "administrator@vsphere.local",
				args.length > 2 ? args[2] : "Administrators@vsphere.local");
		SessionStub session = new SessionStub(api, config);
		show("session", session::get);
		InternalFactory internal = InternalFactory.getFactory(new StubFactory(api), config);

		Settings settings = internal.settingsService();
		show("settings keys", settings::getKeys);
		show("set rlang.max.db.connections 4", () -> { settings.update("rlang.max.db.connections", "4"); return null; });
		show("get rlang.max.db.connections", () -> settings.get("rlang.max.db.connections"));
		show("get jmxpassword", () -> settings.get("jmxpassword"));

		show("topics", new StubFactory(api).createStub(Topics.class, config)::list);
		DefaultMetricsStub metrics = new DefaultMetricsStub(api, config);
		show("default metrics", metrics::list);
		show("get default metric nosuchmetric", () -> metrics.get("nosuchmetric"));

		ServicesStub services = new ServicesStub(api, config);
		show("register service example", () -> { services.create(new ServicesTypes.CreateSpec.Builder("example", "/bin/sh",
				ServicesTypes.Status.ENABLED).build()); return null; });
		show("disable service example", () -> { services.update("example", ServicesTypes.Status.DISABLED); return null; });
		show("services", services::list);
		show("unregister service example", () -> { services.delete("example"); return null; });
		show("get service example", () -> services.get("example"));

		String consumers = "com.vmware.appliance.observability.consumers";
		show("create consumer example", () -> call(api, config, consumers, "create", ConsumersDefinitions.__createInput,
				ConsumersDefinitions.__createOutput, "spec", new ConsumersTypes.CreateSpec.Builder("example",
						Arrays.asList("collector", "observer"), ConsumersTypes.Status.ENABLED).build()));
		ConsumersTypes.UpdateSpec update = new ConsumersTypes.UpdateSpec();
		update.setStatus(ConsumersTypes.Status.DISABLED);
		show("disable consumer example", () -> call(api, config, consumers, "update", ConsumersDefinitions.__updateInput,
				ConsumersDefinitions.__updateOutput, "name", "example", "spec", update));
		show("consumers", () -> call(api, config, consumers, "list", ConsumersDefinitions.__listInput, ConsumersDefinitions.__listOutput));
		show("delete consumer example", () -> call(api, config, consumers, "delete", ConsumersDefinitions.__deleteInput,
				ConsumersDefinitions.__deleteOutput, "name", "example"));

		Plugins plugins = internal.pluginsService();
		show("plugin names", plugins::listNames);
		show("create plugin example", () -> { plugins.create(new PluginsTypes.CreateSpec.Builder("example",
				"{\"type\":\"ondemand\",\"script\":\"/etc/vmware-observability/scripts/plugins/cleanup.sh\",\"fingerPrint\":\"1\"}").build()); return null; });
		show("get plugin example", () -> plugins.get("example"));
		show("update plugin example with no type", () -> { plugins.update("example",
				new PluginsTypes.UpdateSpec.Builder("{\"script\":\"/etc/vmware-observability/scripts/plugins/cleanup.sh\",\"fingerPrint\":\"2\"}").build()); return null; });
		show("delete plugin example", () -> { plugins.delete("example"); return null; });

		show("log out", () -> { session.delete(); return null; });
		show("settings keys after logging out", settings::getKeys);
		show("default metrics as viewer@vsphere.local (ReadOnlyUsers)", new DefaultMetricsStub(api,
				login(api, "viewer@vsphere.local", "ReadOnlyUsers@vsphere.local"))::list);
		show("disable default metric as viewer@vsphere.local", () -> { new DefaultMetricsStub(api, login(api, "viewer@vsphere.local",
				"ReadOnlyUsers@vsphere.local")).update("cpuUsage", DefaultMetricsTypes.Status.DISABLED); return null; });

		service.shutdownServer();
		System.exit(0);
	}

	private static void show(String what, Callable<Object> call) {
		try {
			Object result = call.call();
			System.out.println(what + ": " + (result == null ? "done" : result));
		} catch (Exception e) {
			System.out.println(what + ": " + e);
		}
	}

	/** Creates a session from a token that the single sign-on service would give the user (here unsigned). */
	static StubConfiguration login(ApiProvider api, String user, String group) {
		String token = "<saml2:Assertion xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\"><saml2:Subject><saml2:NameID>" + user
				+ "</saml2:NameID></saml2:Subject><saml2:Conditions NotOnOrAfter=\"" + Instant.now().plusSeconds(600) + "\"/>"
				+ "<saml2:AttributeStatement><saml2:Attribute Name=\"Groups\"><saml2:AttributeValue>" + group
				+ "</saml2:AttributeValue></saml2:Attribute></saml2:AttributeStatement></saml2:Assertion>";
		char[] sessionId = new SessionStub(api, new StubConfiguration(SecurityContextFactory.createSamlSecurityContext(token))).create();
		return new StubConfiguration(SecurityContextFactory.createSessionSecurityContext(sessionId));
	}

	/** Topics and consumers have no client stub: call their interface the way the stubs call. */
	static Object call(ApiProvider api, StubConfiguration config, String iface, String op, StructType in, Type out, Object... fields) {
		return new Stub(api, null, new InterfaceIdentifier(iface), config) {
			Object invoke() {
				StructValueBuilder input = new StructValueBuilder(in, converter);
				for (int i = 0; i < fields.length; i += 2) {
					input.addStructField((String) fields[i], fields[i + 1]);
				}
				return invokeMethod(new MethodIdentifier(ifaceId, op), input, in, out, null, null);
			}
		}.invoke();
	}
}
