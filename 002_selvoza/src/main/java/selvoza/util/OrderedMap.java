package selvoza.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class OrderedMap<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 1L;

	/**
	 * Values are kept in insertion order alongside the hash map, for values() and get(int).
	 */
	private ArrayList<V> values = new ArrayList<>();

	@Override
	public V put(K key, V value) {
		// replacing an existing key keeps its position instead of adding a stale duplicate
		int index = containsKey(key) ? values.indexOf(get(key)) : -1;
		if (index >= 0)
			values.set(index, value);
		else
			values.add(value);
		return super.put(key, value);
	}

	@Override
	public V remove(Object key) {
		V obj = get(key);
		// Removes the first equal value in the list, which may belong to another key if values
		// repeat.
		values.remove(obj);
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
		values.clear();
		super.clear();
	}

}
