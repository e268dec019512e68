// Stand-in for the valvadex agent's log.
package valvadex.agent;

public class Logger {

	public static void println(String id, int level, String message) {
		System.err.println(id + " " + message);
	}
}
