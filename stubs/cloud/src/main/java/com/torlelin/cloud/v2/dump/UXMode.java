// Stand-in for the maker's dump model: whether a unique XPath may use the text of a node.
package com.torlelin.cloud.v2.dump;

import java.util.List;
import java.util.stream.Collectors;

public enum UXMode {
	DEFAULT, SKIP_TEXT;

	/** The properties a unique XPath may use in this mode, the most significant first. */
	public List<String> adapt(DumpNodeSignificantPropertyProvider provider) {
		return provider.getProperties().stream().filter(property -> this == DEFAULT || !provider.isText(property))
				.collect(Collectors.toList());
	}
}
