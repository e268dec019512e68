// Stand-in for the valvadex agent.
package valvadex.agent.trace;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class TraceContext {

	private static final AtomicLong ids = new AtomicLong();

	public final long txid = ids.incrementAndGet();
	public long mtid = txid;
	public String url;
	public volatile boolean closed;
	public final List<HttpcContext> steps = new CopyOnWriteArrayList<>();

	public static long getNextCallerStepId() {
		return ids.incrementAndGet();
	}

	public static String transferPOID() {
		return ManagementFactory.getRuntimeMXBean().getName();
	}

	public String transferSPEC_URL1() {
		return url;
	}

	public String transferMTID_CALLERTX(long step) {
		return mtid + "," + txid + "," + step;
	}

	public String trasferMTID_TRACEPARENT(long step) {
		return mtid == 0 ? null : String.format("00-%032x-%016x-01", mtid, step);
	}
}
