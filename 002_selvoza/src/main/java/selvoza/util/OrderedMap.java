package selvoza.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class OrderedMap<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 1L;

	/**
	 * Keys and values are kept in insertion order alongside the hash map, for values() and get(int);
	 * a key and its value share a position.
	 */
	private ArrayList<K> keys = new ArrayList<>();
	private ArrayList<V> values = new ArrayList<>();

	@Override
	public V put(K key, V value) {
		// replacing an existing key keeps its position instead of adding a stale duplicate
		int index = keys.indexOf(key);
		if (index >= 0)
			values.set(index, value);
		else {
			keys.add(key);
			values.add(value);
		}
		return super.put(key, value);
	}

	@Override
	public V remove(Object key) {
		// Removes the value at the key's own position, even if another key holds an equal value.
		int index = keys.indexOf(key);
		if (index >= 0) {
			keys.remove(index);
			values.remove(index);
		}
		return super.remove(key);
	}

	public V get(int index) {
		return values.get(index);
	}

	@Override
	public Collection<V> values() {
		// Returns the live list, so changes made through it bypass the map.
		return values;
	}

	@Override
	public void clear() {
		keys.clear();
		values.clear();
		super.clear();
	}

}
