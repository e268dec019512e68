/*
 * Records each outgoing OkHttp request as an HTTP call of a trace and adds trace headers to it.
 * intercept first removes any AsyncTraceInfo that RealCall.enqueue stored for the call in the
 * bounded shared map. A trace context on the current thread is used first; otherwise the stored
 * snapshot reattaches the request to its transaction by txid. The request is rebuilt with the
 * headers and sent through chain.proceed. endTrace then closes the record in a finally block, with
 * the status or the thrown error.
 */
package okhttp3;

import java.io.IOException;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.okhttp3.WeaveConf;
import valvadex.util.LinkedMap;

public class ValvadexTracingInterceptor implements Interceptor {

	/**
	 * A string field stays null when its header was switched off or skipped at enqueue time, and
	 * that header is then left out.
	 */
	public static class AsyncTraceInfo {
		public long txid;
		public long stepId;
		public String specUrl;
		public String callerTx;
		public String traceparent;
	}

	private static final String DRIVER = "OkHttp3";
	// Trace info captured at enqueue time, keyed by call, until the interceptor runs on another thread
	private static final LinkedMap<Object, AsyncTraceInfo> ASYNC_CONTEXT_MAP =
			new LinkedMap<Object, AsyncTraceInfo>() {
				@Override
				protected void overflowed(Object key, AsyncTraceInfo value) {
					long txid = value != null ? value.txid : -1;
					Logger.println(DRIVER, 10,
							"Async context map overflow (max=" + WeaveConf.trace_okhttp3_async_context_map_max + ") txid=" + txid);
				}
			}.setMax(WeaveConf.trace_okhttp3_async_context_map_max);

	public static void storeAsyncContext(Object call, AsyncTraceInfo info) {
		ASYNC_CONTEXT_MAP.put(call, info);
	}

	public static AsyncTraceInfo retrieveAsyncContext(Object call) {
		// Removing instead of reading means one intercept consumes the snapshot, and it does not
		// stay in the map afterwards.
		return ASYNC_CONTEXT_MAP.remove(call);
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		if (!WeaveConf.trace_okhttp3_enabled) {
			return chain.proceed(chain.request());
		}
		Request original = chain.request();
		Request.Builder b = original.newBuilder();
		HttpcContext stat = null;
		Throwable error = null;
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			// This is removed even when a local context exists, so the entry is cleared either
			// way.
			AsyncTraceInfo asyncInfo = retrieveAsyncContext(chain.call());
			// Example: a call enqueued from a traced thread and run on a pool thread with no
			// context goes to traceAsync.
			if (ctx != null) {
				stat = traceSync(ctx, original, b);
			} else if (asyncInfo != null) {
				stat = traceAsync(asyncInfo, original, b);
			}
		} catch (Throwable t) {
			Logger.println("OkHttp3-Interceptor", 10, t.getMessage());
		}
		Response response = null;
		try {
			// If no tracing happened, b carries the original request with nothing added.
			response = chain.proceed(b.build());
			return response;
		} catch (Throwable e) {
			error = e;
			throw e;
		} finally {
			// This runs on both success and failure; response stays null when proceed threw.
			endTrace(stat, response, error);
		}
	}

	private HttpcContext traceSync(TraceContext ctx, Request original, Request.Builder b) {
		long stepId = TraceContext.getNextCallerStepId();
		HttpCallSpec spec = createSpec(original, stepId);
		HttpcContext stat = TxHttpC.startHttpCall(spec);
		injectHeaders(b, ctx, stepId);
		return stat;
	}

	private HttpcContext traceAsync(AsyncTraceInfo asyncInfo, Request original, Request.Builder b) {
		TraceContext ctx = TraceContextManager.getContext(asyncInfo.txid);
		// The transaction may have ended between enqueue and execution. In that case the request
		// goes out untraced and with no headers added.
		if (ctx != null && !ctx.closed) {
			HttpCallSpec spec = createSpec(original, asyncInfo.stepId);
			// The context is passed in explicitly because none is bound to this thread.
			HttpcContext stat = TxHttpC.startHttpCall(spec, ctx);
			injectHeadersFromAsyncInfo(b, asyncInfo);
			return stat;
		}
		return null;
	}

	private HttpCallSpec createSpec(Request original, long stepId) {
		HttpUrl url = original.url();
		HttpCallSpec spec = new HttpCallSpec();
		spec.driver = DRIVER;
		spec.host = url.host();
		spec.port = url.port();
		// The path alone is stored, and the query goes separately as the encoded query, which is
		// null when the URL has none.
		spec.url = url.uri().getPath();
		spec.parameter = url.encodedQuery();
		spec.stepId = stepId;
		return spec;
	}

	private void injectHeaders(Request.Builder b, TraceContext ctx, long stepId) {
		if (!ConfMTrace.mtrace_enabled) {
			return;
		}
		// The POID header is added every time mtrace is on. Every other header depends on its own
		// flag.
		b.addHeader(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
		if (ConfMTrace.stat_mtrace_enabled) {
			b.addHeader(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
		}
		if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
			b.addHeader(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
		}
		if (ConfMTrace.mtrace_traceparent_enabled) {
			String tp = ctx.trasferMTID_TRACEPARENT(stepId);
			if (tp != null) {
				b.addHeader(ConfMTrace._trace_mtrace_traceparent_key, tp);
			}
		}
	}

	private void injectHeadersFromAsyncInfo(Request.Builder b, AsyncTraceInfo asyncInfo) {
		if (!ConfMTrace.mtrace_enabled) {
			return;
		}
		// Unlike the other headers, POID is computed now, at execution time, and not taken from
		// the snapshot.
		b.addHeader(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
		if (asyncInfo.specUrl != null) {
			b.addHeader(ConfMTrace._trace_mtrace_spec_key1, asyncInfo.specUrl);
		}
		if (asyncInfo.callerTx != null) {
			b.addHeader(ConfMTrace._trace_mtrace_caller_key, asyncInfo.callerTx);
		}
		if (asyncInfo.traceparent != null) {
			b.addHeader(ConfMTrace._trace_mtrace_traceparent_key, asyncInfo.traceparent);
		}
	}

	private void endTrace(HttpcContext stat, Response response, Throwable error) {
		if (stat == null) {
			return;
		}
		try {
			// These values mean there was no response, for example when proceed threw an
			// IOException.
			int statusCode = -1;
			String statusText = null;
			if (response != null) {
				statusCode = response.code();
				statusText = response.message();
			}
			TxHttpC.endHttpc(stat, statusCode, statusText, error);
		} catch (Throwable t) {
			Logger.println("OkHttp3-Interceptor", 10, t.getMessage());
		}
	}

}
