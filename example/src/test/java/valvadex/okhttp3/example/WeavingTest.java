/*
 * Checks, against a MockWebServer, how OkHttp calls made inside a trace transaction are traced:
 * headers() joins the four trace header values of the server's next request with "|", and
 * ctx.steps holds the recorded steps. `client` runs calls synchronously; `gated` enqueues them on
 * a single-thread executor kept busy by a latch until runEnqueued opens it. Each test gets a new
 * instance, so a new transaction, ended in @After unless the test ended it.
 */
package valvadex.okhttp3.example;

import static org.junit.Assert.*;
import static valvadex.agent.conf.ConfMTrace.*;

import java.io.IOException;
import java.util.concurrent.*;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import okhttp3.*;
import okhttp3.Dispatcher;
import okhttp3.mockwebserver.*;
import valvadex.agent.trace.*;
import valvadex.lang.conf.ConfObserver;

// Runs under the stand-in agent; the async map max is 2 (example/pom.xml).
public class WeavingTest implements Callback {

	private static final String NONE = "null|null|null|null";

	@Rule
	public final MockWebServer server = new MockWebServer();

	/**
	 * With no retry, the disconnect in failedCallEndsItsStepWithTheError surfaces as an
	 * IOException.
	 */
	private final OkHttpClient client = new OkHttpClient.Builder().retryOnConnectionFailure(false).build();
	private final TraceContext ctx = TraceContextManager.start("/tx");
	// The gated client's calls wait for the gate
	private final CountDownLatch gate = new CountDownLatch(1);
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final OkHttpClient gated = new OkHttpClient.Builder().dispatcher(new Dispatcher(executor)).build();

	{
		// Occupies the only thread until the gate opens, so calls enqueued on gated wait in the
		// executor's queue.
		executor.submit(() -> gate.await(10, TimeUnit.SECONDS));
	}

	@After
	public void endTransaction() {
		if (!ctx.closed) {
			TraceContextManager.end();
		}
	}

	@Test
	public void buildAddsTheInterceptorOnceUnlessASettingsChangeTurnsTracingOff() throws Exception {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.build();
		// The second build() of the same builder must not add the interceptor again.
		assertEquals(1, builder.build().interceptors().size());
		System.setProperty("trace_okhttp3_enabled", "false");
		// Reruns the settings tasks so the property takes effect; the finally block reruns them to
		// restore tracing.
		ConfObserver.run();
		try {
			assertTrue(new OkHttpClient.Builder().build().interceptors().isEmpty());
			call(client, "/");
		} finally {
			System.clearProperty("trace_okhttp3_enabled");
			ConfObserver.run();
		}
		// `client` was built while tracing was on, yet after the switch it sends no headers and
		// records no step.
		assertEquals(NONE, headers());
		assertTrue(ctx.steps.isEmpty());
	}

	@Test
	public void syncCallIsRecordedAndSendsTheHeaders() throws Exception {
		// The step shows the path decoded and the query still encoded; replaceAll strips the
		// varying elapsed time.
		call(client, "/a%20b?q=x%20y");
		HttpcContext step = ctx.steps.get(0);
		assertEquals("OkHttp3 " + server.getHostName() + ":" + server.getPort() + " /a b query=q=x%20y step="
				+ step.spec.stepId + " 200 OK", step.toString().replaceAll(" \\d+ms", ""));
		assertEquals(TraceContext.transferPOID() + "|/tx|" + ctx.transferMTID_CALLERTX(step.spec.stepId) + "|"
				+ ctx.trasferMTID_TRACEPARENT(step.spec.stepId), headers());
		// With mtrace off no headers are sent, but the call is still recorded as a step.
		mtrace_enabled = false;
		call(client, "/");
		assertEquals(NONE, headers());
		assertEquals(2, ctx.steps.size());
		mtrace_enabled = true;
		// With no mtid, the caller and traceparent headers are left out.
		ctx.mtid = 0;
		call(client, "/");
		assertEquals(TraceContext.transferPOID() + "|/tx|null|null", headers());
	}

	@Test
	public void failedCallEndsItsStepWithTheError() {
		server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
		try {
			call(client, "/");
			fail();
		} catch (IOException e) {
			// A call that got no response is recorded with status -1 and the thrown exception
			// itself.
			assertEquals(-1, ctx.steps.get(0).status);
			assertSame(e, ctx.steps.get(0).error);
		}
	}

	@Test
	public void asyncCallsAreRecordedPastTheMaxOfPendingCaptures() throws Exception {
		call(gated, "/1");
		call(gated, "/2");
		call(gated, "/3");
		// Drawn after all three enqueues; a recorded step with a smaller id got its id when
		// enqueued, not when run.
		long afterEnqueue = TraceContext.getNextCallerStepId();
		runEnqueued();
		// the eldest capture dropped
		assertEquals(NONE, headers());
		HttpcContext step = ctx.steps.get(0);
		assertTrue(step.spec.stepId < afterEnqueue);
		assertTrue(headers().contains(ctx.transferMTID_CALLERTX(step.spec.stepId)));
		assertEquals(2, ctx.steps.size());
	}

	@Test
	public void asyncCallOfAnEndedTransactionIsNotTraced() throws Exception {
		call(gated, "/");
		// Ends the transaction while the call still waits; when it runs it sends no headers and
		// records nothing.
		TraceContextManager.end();
		runEnqueued();
		assertEquals(NONE, headers());
		assertTrue(ctx.steps.isEmpty());
	}

	private void call(OkHttpClient client, String path) throws IOException {
		server.enqueue(new MockResponse());
		Call call = client.newCall(new Request.Builder().url(server.url(path)).build());
		if (client == gated) {
			call.enqueue(this);
		} else {
			call.execute().close();
		}
	}

	public void onFailure(Call call, IOException e) {
	}

	public void onResponse(Call call, Response response) {
		response.close();
	}

	private String headers() throws InterruptedException {
		// takeRequest blocks until a request arrives; successive calls read the requests in
		// arrival order.
		Headers h = server.takeRequest().getHeaders();
		return h.get(_trace_mtrace_poid_key) + "|" + h.get(_trace_mtrace_spec_key1) + "|"
				+ h.get(_trace_mtrace_caller_key) + "|" + h.get(_trace_mtrace_traceparent_key);
	}

	private void runEnqueued() throws InterruptedException {
		gate.countDown();
		// Shutdown still runs the queued calls; awaitTermination makes the assertions wait until
		// all of them and their callbacks have finished.
		executor.shutdown();
		assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
	}
}
