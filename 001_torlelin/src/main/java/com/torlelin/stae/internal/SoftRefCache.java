/*
 * get looks a key up by identity. It rebuilds a missing or collected value with the factory, then
 * evicts least recently used keys until the size is within capacity. A logical clock stamps every
 * access; get is synchronized, so the two maps always change together.
 */
package com.torlelin.stae.internal;

import java.lang.ref.SoftReference;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;

/**
 * Keeps the values of the last few keys (compared by identity) through soft references, building
 * a value on demand.
 */
public class SoftRefCache<K, V> {

	private final int capacity;
	private final Map<K, SoftReference<V>> values = new IdentityHashMap<>();
	private final Map<K, Long> lastUse = new IdentityHashMap<>();
	private long clock;

	public SoftRefCache(int capacity) {
		this.capacity = capacity;
	}

	public synchronized V get(K key, Function<? super K, ? extends V> factory) {
		// Hits and misses alike refresh the key's timestamp.
		lastUse.put(key, ++clock);
		SoftReference<V> ref = values.get(key);
		V value = ref != null ? ref.get() : null;
		if (value == null) {
			value = factory.apply(key);
			values.put(key, new SoftReference<>(value));
			// Linear scan for the smallest timestamp. With capacity 2 and A(1), B(2), get(C)
			// evicts A. With capacity 0 the new key itself is evicted, yet its value is still
			// returned.
			while (values.size() > capacity) {
				K oldest = null;
				for (Iterator<K> it = values.keySet().iterator(); it.hasNext();) {
					K k = it.next();
					if (oldest == null || lastUse.get(k) < lastUse.get(oldest)) {
						oldest = k;
					}
				}
				values.remove(oldest);
				lastUse.remove(oldest);
			}
		}
		return value;
	}
}
