// Stand-in for the valvadex agent: an ordered map that drops its eldest entry past max.
package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinkedMap<K, V> extends LinkedHashMap<K, V> {

	private int max = Integer.MAX_VALUE;

	public LinkedMap<K, V> setMax(int max) {
		this.max = max;
		return this;
	}

	@Override
	public synchronized V put(K key, V value) {
		return super.put(key, value);
	}

	@Override
	public synchronized V remove(Object key) {
		return super.remove(key);
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		if (size() <= max) {
			return false;
		}
		overflowed(eldest.getKey(), eldest.getValue());
		return true;
	}

	protected void overflowed(K key, V value) {
	}
}
