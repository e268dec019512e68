// Stand-in for the valvadex agent.
package valvadex.agent.api.trace;

public class HttpCallSpec {

	public String driver;
	public String host;
	public int port;
	public String url;
	public String parameter;
	public long stepId;
}
