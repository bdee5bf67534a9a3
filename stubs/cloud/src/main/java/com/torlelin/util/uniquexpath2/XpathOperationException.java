// Stand-in for the maker's unique-XPath library: an XPath that cannot be compiled or evaluated.
package com.torlelin.util.uniquexpath2;

public class XpathOperationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public XpathOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
