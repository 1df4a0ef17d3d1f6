/*
 * Builds a database with setupdb.sh in a temporary directory, points settings at copies there, and
 * starts the service from its Spring file once for all tests. Each test then calls the API
 * provider through client stubs, with sessions made from unsigned SAML assertions. The shared
 * admin session is also used by the internal factory. The tests share the service and the
 * database, so each one creates and removes its own records, such as "shell", "streamer" and
 * "cleanupAgain".
 */
package com.vmware.observability.vapi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vmware.appliance.observability.ConsumersDefinitions;
import com.vmware.appliance.observability.ConsumersTypes;
import com.vmware.appliance.observability.DefaultMetricsStub;
import com.vmware.appliance.observability.DefaultMetricsTypes;
import com.vmware.appliance.observability.ServicesStub;
import com.vmware.appliance.observability.ServicesTypes;
import com.vmware.appliance.observability.Topics;
import com.vmware.appliance.observability.TopicsTypes;
import com.vmware.appliance.observability.internal.InternalFactory;
import com.vmware.appliance.observability.internal.Plugins;
import com.vmware.appliance.observability.internal.PluginsTypes;
import com.vmware.appliance.observability.internal.Settings;
import com.vmware.cis.SessionStub;
import com.vmware.cis.SessionTypes;
import com.vmware.observability.common.Cache;
import com.vmware.observability.gateway.authn.NoAuthenticationPlugin;
import com.vmware.stellar.common.Constants;
import com.vmware.stellar.db.Sqlite;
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
import com.vmware.vapi.std.errors.AlreadyExists;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.InvalidRequest;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vapi.std.errors.Unauthorized;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job through the service as spring/observability-vlsi.xml joins it: the started context, the
 * provider of its server and the client stubs, on a database made by setupdb.sh. Calls are made
 * with a session of a user whose group holds every privilege (the installed authorization table).
 */
public class ApiServiceTest {
	/**
	 * Interface id for the consumer calls made through call().
	 */
	private static final String CONSUMERS = "com.vmware.appliance.observability.consumers";
	private static Path dir;
	private static ObservabilitySvc service;
	private static ApiProvider api;
	private static InternalFactory internal;
	private static StubConfiguration admin;

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("vapi");
		// Must be set before setupdb.sh runs and before the service starts, so both use the
		// temporary database.
		Constants.gsDefaultSqliteDbPath = dir.resolve("stellar.db").toString();
		assertEquals(0, new ProcessBuilder("bash", "files/etc/vmware-observability/scripts/setupdb.sh",
				Constants.gsDefaultSqliteDbPath).inheritIO().start().waitFor());
		Files.copy(Paths.get("files/etc/vmware-observability/plugin.json"), dir.resolve("plugin.json"));
		sql("UPDATE stellarsettings SET value = ? WHERE name = 'plugin.json.path'", dir.resolve("plugin.json").toString());
		sql("UPDATE observabilitysettings SET value = ? WHERE name = 'rlang.definitions.path'",
				Paths.get("files/etc/vmware-observability/rlang").toAbsolutePath().toString());
		// A known password lets the settings test check that it never appears.
		sql("INSERT OR REPLACE INTO observabilitysettings VALUES('jmxpassword', 'secret')");
		// The single metric that the topics and default-metric tests expect on the collector
		// topic.
		sql("INSERT INTO metrics(source, name, topic) VALUES('cpu', 'cpuReady', 'collector')");
		// Set before the service starts so that the health file lands in the temporary directory.
		System.setProperty("observability.health.file", dir.resolve("health.xml").toString());
		service = ObservabilitySvc.getService(new String[] { "spring/observability-vlsi.xml" });
		service.start();
		api = service.getServer().getApiProvider();
		admin = login("administrator@vsphere.local", "Administrators@vsphere.local", 600);
		internal = InternalFactory.getFactory(new StubFactory(api), admin);
	}

	/** A session created from an (unsigned) SAML assertion of the user and group. */
	private static StubConfiguration login(String user, String group, long secondsLeft) {
		String token = String.format("<saml2:Assertion xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\"><saml2:Subject>"
				+ "<saml2:NameID>%s</saml2:NameID></saml2:Subject><saml2:Conditions NotOnOrAfter=\"%s\"/><saml2:AttributeStatement>"
				+ "<saml2:Attribute Name=\"Groups\"><saml2:AttributeValue>%s</saml2:AttributeValue></saml2:Attribute>"
				+ "</saml2:AttributeStatement></saml2:Assertion>", user, Instant.now().plusSeconds(secondsLeft), group);
		// The SAML context is used only to create the session; every later call carries just the
		// returned session id.
		char[] session = new SessionStub(api, new StubConfiguration(SecurityContextFactory.createSamlSecurityContext(token))).create();
		return new StubConfiguration(SecurityContextFactory.createSessionSecurityContext(session));
	}

	private static void sql(String sql, Object... args) throws Exception {
		Sqlite.getInstance().execute(Constants.gsDefaultSqliteDbPath, sql, args);
	}

	/** Consumers have no client stub: call them the way the stubs call. */
	private static Object call(String iface, String op, StructType in, Type out, Object... fields) {
		// An anonymous Stub subclass gives access to invokeMethod and converter, since consumers
		// have no generated stub.
		return new Stub(api, null, new InterfaceIdentifier(iface), admin) {
			Object invoke() {
				StructValueBuilder input = new StructValueBuilder(in, converter);
				// fields alternate name and value; for example, "name", "streamer", "spec", spec
				// gives two fields, and an odd count throws on fields[i + 1].
				for (int i = 0; i < fields.length; i += 2) {
					input.addStructField((String) fields[i], fields[i + 1]);
				}
				return invokeMethod(new MethodIdentifier(ifaceId, op), input, in, out, null, null);
			}
		}.invoke();
	}

	@Test
	public void startsAndWritesItsHealthFile() throws Exception {
		Path health = dir.resolve("health.xml");
		// Polls at most 50 times at 100 ms, about 5 s, until the file exists and is not empty.
		for (int i = 0; i < 50 && (!Files.exists(health) || Files.size(health) == 0); i++) {
			Thread.sleep(100);
		}
		assertTrue(new String(Files.readAllBytes(health)).contains("<status>GREEN</status><message"));
	}

	@Test
	public void sessionFromATokenUntilLogout() {
		SessionStub session = new SessionStub(api, login("viewer@vsphere.local", "ReadOnlyUsers@vsphere.local", 600));
		SessionTypes.Info info = session.get();
		assertEquals("VIEWER@VSPHERE.LOCAL", info.getUser());
		// The creation time may not be later than the last access.
		assertTrue(info.getCreatedTime().compareTo(info.getLastAccessedTime()) <= 0);
		session.delete();
		// After delete, the same stub's session id is refused.
		assertThrows(Unauthenticated.class, session::get);
		assertThrows(Unauthenticated.class, () -> login("viewer@vsphere.local", "ReadOnlyUsers@vsphere.local", -1));
	}

	@Test
	public void onlyALiveSessionWithTheOperationsPrivilegeReachesTheProvider() {
		ServicesStub viewer = new ServicesStub(api, login("viewer@vsphere.local", "ReadOnlyUsers@vsphere.local", 600));
		viewer.list();
		assertThrows(Unauthorized.class, () -> viewer.delete("nosuchservice"));
		// The admin passes authorization, so the provider's own failure on an unknown name shows
		// as exactly Error, not a subclass.
		assertEquals(Error.class, assertThrows(Error.class, () -> new ServicesStub(api, admin).delete("nosuchservice")).getClass());
		// A group without privileges has a valid session but is refused.
		assertThrows(Unauthorized.class, () -> new ServicesStub(api, login("nobody@vsphere.local", "Nobody@vsphere.local", 600)).list());
		assertThrows(Unauthenticated.class, () -> new ServicesStub(api, new StubConfiguration(
				SecurityContextFactory.createSessionSecurityContext("nosuchsession".toCharArray()))).list());
		// A call with no security context at all is refused as unauthenticated.
		assertThrows(Unauthenticated.class, () -> new ServicesStub(api, new StubConfiguration()).list());
	}

	@Test
	public void topicsListTheirMetrics() {
		List<TopicsTypes.Summary> topics = new StubFactory(api).createStub(Topics.class, admin).list();
		TopicsTypes.Summary collector = topics.stream().filter(t -> t.getName().equals("collector")).findFirst().get();
		assertEquals(Arrays.asList("cpuReady"), collector.getMetrics());
		// Eight topics in all, of which only "collector" lists cpuReady.
		assertEquals(8, topics.size());
	}

	@Test
	public void defaultMetricDisabledIsOffForCollectors() throws Exception {
		DefaultMetricsStub metrics = new DefaultMetricsStub(api, admin);
		assertEquals(DefaultMetricsTypes.Status.ENABLED, metrics.list().get(0).getStatus());
		assertTrue(Cache.getInstance().getMetricsForSource("cpu").contains("cpuReady"));
		metrics.update("cpuReady", DefaultMetricsTypes.Status.DISABLED);
		DefaultMetricsTypes.Info info = metrics.get("cpuReady");
		assertEquals(Arrays.asList("cpu", "collector", DefaultMetricsTypes.Status.DISABLED),
				Arrays.asList(info.getSource(), info.getTopic(), info.getStatus()));
		// The cache reflects the disable at once, without a restart.
		assertFalse(Cache.getInstance().getMetricsForSource("cpu").contains("cpuReady"));
		// A dated lookup still lists the disabled metric, with the value 0.
		assertEquals(0, (int) Cache.getInstance().getMetricsForSource("cpu", "2000-01-01 00:00:00").get("cpuReady"));
		assertThrows(NotFound.class, () -> metrics.get("nosuchmetric"));
		assertThrows(Error.class, () -> metrics.update("nosuchmetric", DefaultMetricsTypes.Status.ENABLED));
	}

	@Test
	public void servicesRegisterUpdateUnregister() {
		ServicesStub services = new ServicesStub(api, admin);
		services.create(new ServicesTypes.CreateSpec.Builder("shell", "/bin/sh", ServicesTypes.Status.ENABLED).build());
		services.update("shell", ServicesTypes.Status.DISABLED);
		// A registered service reads back as STOPPED, with the path and the updated status.
		assertEquals(new ServicesTypes.Info.Builder("/bin/sh", ServicesTypes.Status.DISABLED, ServicesTypes.State.STOPPED)
				.build(), services.get("shell"));
		assertTrue(services.list().stream().anyMatch(service -> service.getName().equals("shell")));
		services.delete("shell");
		assertThrows(NotFound.class, () -> services.get("shell"));
		// A directory such as /tmp is refused as a binary path.
		assertThrows(InvalidRequest.class, () -> services.create(new ServicesTypes.CreateSpec.Builder("tmp", "/tmp",
				ServicesTypes.Status.ENABLED).build()));
		// A status value outside the enum's constants is refused.
		assertThrows(InvalidRequest.class, () -> services.create(new ServicesTypes.CreateSpec.Builder("sh", "/bin/sh",
				ServicesTypes.Status.valueOf("PAUSED")).build()));
	}

	@Test
	public void consumerCreatedHereIsTheOnePublishersAuthenticate() throws Exception {
		// Created as "Streamer"; later calls use "streamer", and the list shows the lower-case
		// name.
		call(CONSUMERS, "create", ConsumersDefinitions.__createInput, ConsumersDefinitions.__createOutput, "spec",
				new ConsumersTypes.CreateSpec.Builder("Streamer", Arrays.asList("collector", "observer"),
						ConsumersTypes.Status.ENABLED).build());
		NoAuthenticationPlugin authn = new NoAuthenticationPlugin();
		// Authentication returns the consumer's topics joined by commas.
		assertEquals("collector,observer", authn.authenticate("{\"userName\":\"Streamer\"}"));
		ConsumersTypes.UpdateSpec spec = new ConsumersTypes.UpdateSpec();
		spec.setTopics(Arrays.asList("system"));
		call(CONSUMERS, "update", ConsumersDefinitions.__updateInput, ConsumersDefinitions.__updateOutput,
				"name", "streamer", "spec", spec);
		assertEquals("system", authn.authenticate("{\"userName\":\"streamer\"}"));
		// Null topics leave the topics as they are (the list still shows [system]); a disabled
		// consumer authenticates as null.
		spec.setTopics(null);
		spec.setStatus(ConsumersTypes.Status.DISABLED);
		call(CONSUMERS, "update", ConsumersDefinitions.__updateInput, ConsumersDefinitions.__updateOutput,
				"name", "streamer", "spec", spec);
		assertNull(authn.authenticate("{\"userName\":\"streamer\"}"));
		assertTrue(call(CONSUMERS, "list", ConsumersDefinitions.__listInput, ConsumersDefinitions.__listOutput).toString()
				.contains("consumers.summary{name=streamer, topics=[system], status=DISABLED}"));
		call(CONSUMERS, "delete", ConsumersDefinitions.__deleteInput, ConsumersDefinitions.__deleteOutput, "name", "streamer");
		assertThrows(NotFound.class, () -> call(CONSUMERS, "get", ConsumersDefinitions.__getInput,
				ConsumersDefinitions.__getOutput, "name", "streamer"));
	}

	@Test
	public void settingsReadAndUpdateWithJmxPasswordHidden() {
		Settings settings = internal.settingsService();
		settings.update("rlang.max.db.connection.timeSec", "20");
		assertEquals("20", settings.get("rlang.max.db.connection.timeSec"));
		assertTrue(settings.getKeys().containsAll(Arrays.asList("rlang.definitions.path", "rlang.max.db.connection.timeSec",
				"rlang.max.db.connections")));
		assertFalse(settings.getKeys().contains("jmxpassword"));
		assertTrue(settings.getSettings().contains("{\"name\":\"rlang.max.db.connection.timeSec\",\"value\":\"20\"}"));
		assertFalse(settings.getSettings().contains("secret"));
		assertThrows(NotFound.class, () -> settings.get("jmxpassword"));
		assertThrows(NotFound.class, () -> settings.get("nosuchkey"));
		assertThrows(Error.class, () -> settings.update("rlang.max.db.connections", ""));
	}

	@Test
	public void pluginsChangeTheFileAndTheDatabase() throws Exception {
		Plugins plugins = internal.pluginsService();
		String script = Paths.get("files/etc/vmware-observability/scripts/plugins/cleanup.sh").toAbsolutePath().toString();
		String info = "{\"type\":\"ondemand\",\"script\":\"" + script + "\",\"fingerPrint\":\"1\"}";
		plugins.create(new PluginsTypes.CreateSpec.Builder("cleanupAgain", info).build());
		assertTrue(plugins.listNames().contains("cleanupAgain"));
		assertEquals(plugins.listNames().size(), plugins.list().size());
		assertThrows(AlreadyExists.class, () -> plugins.create(new PluginsTypes.CreateSpec.Builder("cleanupAgain", info).build()));
		plugins.update("cleanupAgain", new PluginsTypes.UpdateSpec.Builder(info.replace("\"1\"", "\"2\"")).build());
		assertEquals(info.replace("\"1\"", "\"2\""), plugins.get("cleanupAgain").getInfo());
		// An update rewrites both the copied plugin.json and the plugin row in the database.
		assertTrue(new String(Files.readAllBytes(dir.resolve("plugin.json"))).contains("\"fingerPrint\":\"2\""));
		assertEquals(info.replace("\"1\"", "\"2\""), Sqlite.getInstance().getValue(Constants.gsDefaultSqliteDbPath, "plugin",
				"json", "name", "cleanupAgain"));
		// Info without a "type" is refused.
		assertThrows(InvalidArgument.class, () -> plugins.update("cleanupAgain",
				new PluginsTypes.UpdateSpec.Builder("{\"script\":\"" + script + "\",\"fingerPrint\":\"3\"}").build()));
		plugins.delete("cleanupAgain");
		assertThrows(NotFound.class, () -> plugins.get("cleanupAgain"));
		// Delete marks the row deleted = 1 rather than removing it, so getValue still finds it.
		assertEquals("1", Sqlite.getInstance().getValue(Constants.gsDefaultSqliteDbPath, "plugin", "deleted", "name",
				"cleanupAgain"));
	}
}
