// Stand-in for the valvadex agent.
package valvadex.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceContextManager {

	private static final ThreadLocal<TraceContext> local = new ThreadLocal<>();
	private static final Map<Long, TraceContext> open = new ConcurrentHashMap<>();

	public static TraceContext getLocalContext() {
		return local.get();
	}

	public static TraceContext getContext(long txid) {
		return open.get(txid);
	}

	// The host's part
	public static TraceContext start(String url) {
		TraceContext ctx = new TraceContext();
		ctx.url = url;
		local.set(ctx);
		open.put(ctx.txid, ctx);
		return ctx;
	}

	public static void end() {
		TraceContext ctx = local.get();
		local.remove();
		open.remove(ctx.txid);
		ctx.closed = true;
	}
}
