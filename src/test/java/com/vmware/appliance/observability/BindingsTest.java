package com.vmware.appliance.observability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.vmware.appliance.observability.internal.InternalFactory;
import com.vmware.appliance.observability.internal.PluginsApiInterface;
import com.vmware.appliance.observability.internal.PluginsProvider;
import com.vmware.appliance.observability.internal.SettingsApiInterface;
import com.vmware.appliance.observability.internal.SettingsProvider;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.internal.bindings.LocalApiProvider;
import com.vmware.vapi.internal.bindings.StructValueBuilder;
import com.vmware.vapi.internal.bindings.Stub;
import com.vmware.vapi.std.errors.NotFound;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Calls through the skeletons and the client stubs to providers made here, which answer each
 * operation with a given value, or set it as the error when it is an exception.
 */
public class BindingsTest {
	private final Map<String, Object> answers = new HashMap<>();
	private final List<Object> calls = new ArrayList<>();

	private <T> T provider(Class<T> iface) {
		return iface.cast(Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, (p, m, args) -> {
			@SuppressWarnings("unchecked")
			AsyncContext<Object> ctx = (AsyncContext<Object>) args[args.length - 1];
			calls.add(m.getName());
			calls.addAll(Arrays.asList(args).subList(0, args.length - 1));
			Object answer = answers.get(m.getName());
			if (answer instanceof RuntimeException) {
				ctx.setError((RuntimeException) answer);
			} else {
				ctx.setResult(answer);
			}
			return null;
		}));
	}

	/** Calls an interface that has no client stub, the way the stubs call. */
	private static Object call(ApiProvider api, String iface, String op, StructType in, Type out, Object... fields) {
		return new Stub(api, null, new InterfaceIdentifier(iface), null) {
			Object go() {
				StructValueBuilder builder = new StructValueBuilder(in, converter);
				for (int i = 0; i < fields.length; i += 2) {
					builder.addStructField((String) fields[i], fields[i + 1]);
				}
				return invokeMethod(new MethodIdentifier(ifaceId, op), builder, in, out, null, null);
			}
		}.go();
	}

	@Test
	public void topicsListThroughSkeleton() {
		TopicsTypes.Summary topic = new TopicsTypes.Summary();
		topic.setName("observer");
		answers.put("list", Collections.singletonList(topic));
		Object result = call(new TopicsApiInterface(provider(TopicsProvider.class)), TopicsTypes._VAPI_SERVICE_ID,
				"list", TopicsDefinitions.__listInput, TopicsDefinitions.__listOutput);
		assertEquals(Collections.singletonList(topic), result);
	}

	@Test
	public void servicesCreateAndGetThroughStub() {
		ServicesStub stub = new ServicesStub(new ServicesApiInterface(provider(ServicesProvider.class)), null);
		ServicesTypes.CreateSpec spec = new ServicesTypes.CreateSpec.Builder("sshd", "/bin/sh",
				ServicesTypes.Status.ENABLED).build();
		stub.create(spec);
		ServicesTypes.Info info = new ServicesTypes.Info.Builder("/bin/sh", ServicesTypes.Status.ENABLED,
				ServicesTypes.State.RUNNING).build();
		answers.put("get", info);
		assertEquals(info, stub.get("sshd"));
		assertEquals(Arrays.asList("create", spec, "get", "sshd"), calls);
	}

	@Test
	public void defaultMetricsUpdateThroughStub() {
		new DefaultMetricsStub(new DefaultMetricsApiInterface(provider(DefaultMetricsProvider.class)), null)
				.update("cpu", DefaultMetricsTypes.Status.DISABLED);
		assertEquals(Arrays.asList("update", "cpu", DefaultMetricsTypes.Status.DISABLED), calls);
	}

	@Test
	public void consumersUpdateThroughSkeleton() {
		ConsumersTypes.UpdateSpec spec = new ConsumersTypes.UpdateSpec();
		spec.setTopics(Arrays.asList("observer"));
		call(new ConsumersApiInterface(provider(ConsumersProvider.class)), ConsumersTypes._VAPI_SERVICE_ID, "update",
				ConsumersDefinitions.__updateInput, ConsumersDefinitions.__updateOutput, "name", "c1", "spec", spec);
		assertEquals(Arrays.asList("update", "c1", spec), calls);
	}

	@Test
	public void internalPluginsAndSettingsThroughFactoryStubs() {
		InternalFactory factory = InternalFactory.getFactory(new StubFactory(new LocalApiProvider(Arrays.asList(
				new PluginsApiInterface(provider(PluginsProvider.class)),
				new SettingsApiInterface(provider(SettingsProvider.class))))), new StubConfiguration());
		answers.put("listNames", Arrays.asList("loadAverage"));
		answers.put("get", "10");
		assertEquals(Arrays.asList("loadAverage"), factory.pluginsService().listNames());
		assertEquals("10", factory.settingsService().get("period"));
		assertEquals(Arrays.asList("listNames", "get", "period"), calls);
	}

	@Test
	public void providerErrorComesBackAsSameException() {
		NotFound notFound = new NotFound(Collections.emptyList(), null);
		answers.put("get", notFound);
		try {
			new ServicesStub(new ServicesApiInterface(provider(ServicesProvider.class)), null).get("nope");
			fail();
		} catch (NotFound e) {
			assertSame(notFound, e);
		}
	}
}
