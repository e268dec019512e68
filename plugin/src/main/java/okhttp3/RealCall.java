/*
 * When okhttp3 async tracing is on and the calling thread holds an open trace context, enqueue
 * copies that context into an AsyncTraceInfo stored under this call. The copy holds the
 * transaction id, a new caller step id and the header values that are enabled.
 * ValvadexTracingInterceptor reads it later on whatever thread runs the call. Failures are logged
 * and do not stop OriginMethod.call().
 */
package okhttp3;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.okhttp3.WeaveConf;

@Weaving
public abstract class RealCall {

	public void enqueue(Callback responseCallback) {
		try {
			if (WeaveConf.trace_okhttp3_enabled && WeaveConf.trace_okhttp3_async_enabled) {
				TraceContext ctx = TraceContextManager.getLocalContext();
				if (ctx != null && !ctx.closed) {
					ValvadexTracingInterceptor.AsyncTraceInfo info = new ValvadexTracingInterceptor.AsyncTraceInfo();
					info.txid = ctx.txid;
					// The step id is taken here, on the caller's thread, so the callerTx and
					// traceparent values and the later HTTP call record all use the same step.
					info.stepId = TraceContext.getNextCallerStepId();
					if (ConfMTrace.mtrace_enabled) {
						if (ConfMTrace.stat_mtrace_enabled) {
							info.specUrl = ctx.transferSPEC_URL1();
						}
						if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
							info.callerTx = ctx.transferMTID_CALLERTX(info.stepId);
						}
						if (ConfMTrace.mtrace_traceparent_enabled) {
							info.traceparent = ctx.trasferMTID_TRACEPARENT(info.stepId);
						}
					}
					// The intercept method looks this entry up by chain.call(), so this call
					// object is the key.
					ValvadexTracingInterceptor.storeAsyncContext(this, info);
				}
			}
		} catch (Throwable t) {
			Logger.println("OkHttp3-RealCall", 10, t.getMessage());
		}
		OriginMethod.call();
	}
}
