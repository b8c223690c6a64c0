package com.ralnoro.finserv.creditfraud.common.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * List helpers used by the services and actions.
 */
public final class ListUtil {

	/** Gives the map key of a list item (see {@link #listToMap}). */
	public interface ListItemKey<K, V> {
		K getKey(V item);
	}

	private ListUtil() {
	}

	public static boolean isEmpty(Collection<?> list) {
		return list == null || list.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> list) {
		return !isEmpty(list);
	}

	/** A modifiable list holding the given items (an array or single values). */
	@SafeVarargs
	public static <T> List<T> asList(T... items) {
		return items == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(items));
	}

	/** Searches a sorted list; see {@link Collections#binarySearch(List, Object)}. */
	public static <T extends Comparable<? super T>> int binarySearch(List<? extends T> list, T key) {
		return Collections.binarySearch(list, key);
	}

	/** A null list is searched as an empty one. */
	public static <T> int binarySearch(List<? extends T> list, T key, Comparator<? super T> c) {
		return list == null ? -1 : Collections.binarySearch(list, key, c);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void sort(List list) {
		Collections.sort(list);
	}

	/** A null list is left as it is. */
	public static <T> void sort(List<T> list, Comparator<? super T> c) {
		if (list != null) {
			Collections.sort(list, c);
		}
	}

	/**
	 * Converts each string of the list to the given type through its static valueOf(String);
	 * items are trimmed, empty items are skipped.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> convertItemsToNewType(List<String> list, Class<T> type) {
		List<T> result = new ArrayList<T>();
		if (list == null) {
			return result;
		}
		try {
			Method valueOf = type.getMethod("valueOf", String.class);
			for (String item : list) {
				if (item != null && item.trim().length() > 0) {
					result.add((T) valueOf.invoke(null, item.trim()));
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot convert items to " + type.getName(), e.getCause() != null ? e.getCause() : e);
		}
		return result;
	}

	/** The items' string forms joined by the separator. */
	public static String convertToString(List<?> list, String separator) {
		StringBuilder sb = new StringBuilder();
		if (list != null) {
			for (Object item : list) {
				if (sb.length() > 0) {
					sb.append(separator);
				}
				sb.append(item);
			}
		}
		return sb.toString();
	}

	/** A map with each item of the list as key and Boolean.TRUE as value, for membership tests in pages. */
	public static <T> Map<T, Boolean> createMapOfItems(List<T> list) {
		Map<T, Boolean> map = new LinkedHashMap<T, Boolean>();
		if (list != null) {
			for (T item : list) {
				map.put(item, Boolean.TRUE);
			}
		}
		return map;
	}

	/** A map of the items keyed by the given key, in list order. */
	public static <K, V> Map<K, V> listToMap(List<V> list, ListItemKey<K, V> key) {
		Map<K, V> map = new LinkedHashMap<K, V>();
		if (list != null) {
			for (V item : list) {
				map.put(key.getKey(item), item);
			}
		}
		return map;
	}
}
