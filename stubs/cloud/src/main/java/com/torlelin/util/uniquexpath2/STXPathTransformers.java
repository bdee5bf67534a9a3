// Stand-in for the maker's unique-XPath library: turns a typed locator into an XPath over a device dump.
package com.torlelin.util.uniquexpath2;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A locator may carry the "xpath=" prefix of client locators, which is dropped. Attribute names are then renamed
 * outside of string literals: by the given aliases (may be null), and on iOS, where a dump taken without
 * instrumentation holds a node's text in "label", "@text" becomes "@label" unless the XPath is for web content.
 */
public class STXPathTransformers {

	private static final Pattern PREFIX = Pattern.compile("^\\s*xpath\\s*=\\s*", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
	private static final Pattern ATTRIBUTE = Pattern.compile("@([\\w.-]+)"); //$NON-NLS-1$

	private STXPathTransformers() {
	}

	public static String transformAndroid(Map<String, String> aliases, String xpath) {
		return transform(aliases, xpath);
	}

	public static String transformIOS(boolean web, boolean instrumented, Map<String, String> aliases, String xpath) {
		Map<String, String> all = new LinkedHashMap<>();
		if (!web && !instrumented) {
			all.put("text", "label"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (aliases != null) {
			all.putAll(aliases);
		}
		return transform(all, xpath);
	}

	private static String transform(Map<String, String> aliases, String xpath) {
		String locator = PREFIX.matcher(xpath).replaceFirst("").trim(); //$NON-NLS-1$
		if (aliases == null || aliases.isEmpty()) {
			return locator;
		}
		StringBuilder result = new StringBuilder();
		int start = 0;
		while (start < locator.length()) {
			int quote = indexOfQuote(locator, start);
			int end = quote < 0 ? locator.length() : quote;
			Matcher matcher = ATTRIBUTE.matcher(locator.substring(start, end));
			StringBuffer unquoted = new StringBuffer();
			while (matcher.find()) {
				String name = aliases.getOrDefault(matcher.group(1), matcher.group(1));
				matcher.appendReplacement(unquoted, Matcher.quoteReplacement("@" + name)); //$NON-NLS-1$
			}
			matcher.appendTail(unquoted);
			result.append(unquoted);
			if (quote < 0) {
				break;
			}
			int close = locator.indexOf(locator.charAt(quote), quote + 1);
			close = close < 0 ? locator.length() : close + 1;
			result.append(locator, quote, close);
			start = close;
		}
		return result.toString();
	}

	private static int indexOfQuote(String text, int from) {
		for (int i = from; i < text.length(); i++) {
			if (text.charAt(i) == '\'' || text.charAt(i) == '"') {
				return i;
			}
		}
		return -1;
	}
}
