// Stand-in for the maker's unique-XPath library: no XPath selects the node alone.
package com.torlelin.util.uniquexpath2;

public class UniqueXpathNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public UniqueXpathNotFoundException(String message) {
		super(message);
	}
}
