// Stand-in for the valvadex agent's settings: Java system properties.
package valvadex.agent;

public class Configure {

	private static final Configure instance = new Configure();

	public static Configure getInstance() {
		return instance;
	}

	public boolean getBoolean(String key, boolean def) {
		return Boolean.parseBoolean(System.getProperty(key, String.valueOf(def)));
	}

	public int getInt(String key, int def) {
		return Integer.getInteger(key, def);
	}
}
