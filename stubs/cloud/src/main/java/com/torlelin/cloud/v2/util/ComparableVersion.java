// Stand-in for the cloud client's version comparison ("9" < "10", "16.4" < "16.10", "1.0-beta" < "1.0").
package com.torlelin.cloud.v2.util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version: numbers compare as numbers, words alphabetically (ignoring case), a number is above a word and a
 * missing part counts as 0.
 */
public class ComparableVersion implements Comparable<ComparableVersion> {

	private static final Pattern ITEM = Pattern.compile("\\d+|[^\\d.\\-_\\s]+");
	private final List<Object> items = new ArrayList<>();

	public ComparableVersion(String version) {
		Matcher m = ITEM.matcher(version == null ? "" : version);
		while (m.find()) {
			String s = m.group();
			items.add(Character.isDigit(s.charAt(0)) ? (Object) new BigInteger(s) : s.toLowerCase());
		}
	}

	@Override
	public int compareTo(ComparableVersion o) {
		for (int i = 0; i < Math.max(items.size(), o.items.size()); i++) {
			int c = compare(item(i), o.item(i));
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private Object item(int i) {
		return i < items.size() ? items.get(i) : BigInteger.ZERO;
	}

	private static int compare(Object a, Object b) {
		if (a instanceof BigInteger && b instanceof BigInteger) {
			return ((BigInteger) a).compareTo((BigInteger) b);
		}
		if (a instanceof BigInteger) {
			return 1;
		}
		if (b instanceof BigInteger) {
			return -1;
		}
		return ((String) a).compareTo((String) b);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ComparableVersion && compareTo((ComparableVersion) obj) == 0;
	}

	@Override
	public int hashCode() {
		List<Object> trimmed = new ArrayList<>(items);
		while (!trimmed.isEmpty() && BigInteger.ZERO.equals(trimmed.get(trimmed.size() - 1))) {
			trimmed.remove(trimmed.size() - 1);
		}
		return trimmed.hashCode();
	}

	/** Parses versions, keeping the most recently used ones. */
	public static class CachingParser {
		private final Map<String, ComparableVersion> cache;

		public CachingParser(int cacheSize) {
			cache = Collections.synchronizedMap(new LinkedHashMap<String, ComparableVersion>(16, 0.75f, true) {
				private static final long serialVersionUID = 1L;

				@Override
				protected boolean removeEldestEntry(Map.Entry<String, ComparableVersion> eldest) {
					return size() > cacheSize;
				}
			});
		}

		public ComparableVersion parse(String version) {
			return cache.computeIfAbsent(version == null ? "" : version, ComparableVersion::new);
		}
	}
}
