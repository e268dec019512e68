// Stand-in for the valvadex agent.
package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;

public class HttpcContext {

	public TraceContext ctx;
	public HttpCallSpec spec;
	public long time;
	public int status;
	public String text;
	public Throwable error;

	@Override
	public String toString() {
		return spec.driver + " " + spec.host + ":" + spec.port + " " + spec.url + " query=" + spec.parameter + " step="
				+ spec.stepId + " " + status + " " + text + " " + time + "ms" + (error != null ? " " + error : "");
	}
}
