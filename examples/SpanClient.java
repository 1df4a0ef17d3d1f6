import com.vmware.stellar.network.websocket.fast.FastWSClientSocket;

import io.jaegertracing.internal.JaegerSpan;
import io.jaegertracing.internal.JaegerTracer;
import io.jaegertracing.internal.reporters.RemoteReporter;
import io.jaegertracing.internal.samplers.ConstSampler;
import io.jaegertracing.thrift.internal.senders.UdpSender;

/**
 * Logs in to the span gateway (FastWSPublisher on 127.0.0.1:<port>) as <consumer>, sends one span with
 * jaeger's tracer to the span listener (UDP 127.0.0.1:6831) and prints what the gateway sends back.
 */
public class SpanClient {
	public static void main(String[] args) throws Exception {
		FastWSClientSocket client = new FastWSClientSocket("127.0.0.1", "/gateway", Integer.parseInt(args[0]));
		client.send(("{\"userName\": \"" + args[1] + "\"}\r\n").getBytes());
		Thread.sleep(500);
		JaegerTracer tracer = new JaegerTracer.Builder("example").withSampler(new ConstSampler(true))
				.withReporter(new RemoteReporter.Builder().withSender(new UdpSender("127.0.0.1", 6831, 0)).build()).build();
		JaegerSpan span = tracer.buildSpan("hello").withTag("greeting", "hi").start();
		span.log("said hello");
		span.finish();
		tracer.close();
		client.receive();
		System.out.println(client.getPayload());
		client.close();
	}
}
