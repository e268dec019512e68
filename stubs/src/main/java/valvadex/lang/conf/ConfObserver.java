// Stand-in for the valvadex agent.
package valvadex.lang.conf;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConfObserver {

	private static final Map<String, Runnable> tasks = new LinkedHashMap<>();

	public static synchronized void add(String name, Runnable task) {
		tasks.put(name, task);
	}

	// As the agent does when the settings change
	public static synchronized void run() {
		for (Runnable task : tasks.values()) {
			task.run();
		}
	}
}
