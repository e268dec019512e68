// Stand-in for the valvadex agent: an ended step is recorded and logged, not sent to a server.
package valvadex.agent.api.trace;

import valvadex.agent.Logger;
import valvadex.agent.trace.*;

public class TxHttpC {

	public static HttpcContext startHttpCall(HttpCallSpec spec) {
		return startHttpCall(spec, TraceContextManager.getLocalContext());
	}

	public static HttpcContext startHttpCall(HttpCallSpec spec, TraceContext ctx) {
		HttpcContext stat = new HttpcContext();
		stat.ctx = ctx;
		stat.spec = spec;
		stat.time = System.currentTimeMillis();
		return stat;
	}

	public static void endHttpc(HttpcContext stat, int status, String text, Throwable error) {
		stat.status = status;
		stat.text = text;
		stat.error = error;
		stat.time = System.currentTimeMillis() - stat.time;
		stat.ctx.steps.add(stat);
		Logger.println("TxHttpC", 0, stat.toString());
	}
}
