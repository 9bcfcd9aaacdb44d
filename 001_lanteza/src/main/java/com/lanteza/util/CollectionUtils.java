/*
 * Size, emptiness and floor look-ups that treat a null collection or map as empty instead of
 * throwing.
 */
package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.NavigableMap;

/**
 * Null safe collection helpers.
 */
public class CollectionUtils
{
	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static int size(Collection<?> collection)
	{
		return collection == null ? 0 : collection.size();
	}

	// the greatest key less than or equal to key, or null
	public static <K, V> K floorKey(NavigableMap<K, V> map, K key)
	{
		// Keys {0, 10, 20}: key 15 gives 10, key 20 gives 20 and key -1 gives null.
		return map == null ? null : map.floorKey(key);
	}

	// the value of the greatest key less than or equal to key, or null
	public static <K, V> V floorValue(NavigableMap<K, V> map, K key)
	{
		if (map == null)
			return null;
		Map.Entry<K, V> entry = map.floorEntry(key);
		return entry == null ? null : entry.getValue();
	}
}
