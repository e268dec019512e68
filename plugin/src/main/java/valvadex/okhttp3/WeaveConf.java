/*
 * Holds the okhttp3 tracing switches and the async context map cap. They are loaded from Configure
 * when the class initializes, and again each time ConfObserver runs the callback registered under
 * weaving_plugin_title. A missing key falls back to true, or to 256 for the cap.
 */
package valvadex.okhttp3;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {

	public static String weaving_plugin_title = "weaving@okhttp3";

	public static boolean trace_okhttp3_enabled = true;
	public static boolean trace_okhttp3_async_enabled = true;
	public static int trace_okhttp3_async_context_map_max = 256;

	static {
		config();
		ConfObserver.add(weaving_plugin_title, new Runnable() {
			public void run() {
				config();
			}
		});
	}

	protected static void config() {
		Configure conf = Configure.getInstance();
		trace_okhttp3_enabled = conf.getBoolean("trace_okhttp3_enabled", true);
		trace_okhttp3_async_enabled = conf.getBoolean("trace_okhttp3_async_enabled", true);
		trace_okhttp3_async_context_map_max = conf.getInt("trace_okhttp3_async_context_map_max", 256);
	}
}
