package com.torlelin.stae.core.dump;

import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.annotation.XmlAttribute;

/**
 *
 * Represents a property of an element. All the properties of
 * an element are used to form an XPath query when trying to locate the element. For example,
 * <ul>
 * <li>title="my title"
 * <li>id="my_element"
 * </ul>
 */
public class Property {

	private static final String JOIN_PREFIX = "//*["; //$NON-NLS-1$
	private static final String JOIN_SUFFIX = "]"; //$NON-NLS-1$
	private static final String JOIN_DELIMITER  = " and "; //$NON-NLS-1$
	
	private String type = null;
	private String value = null;
	private boolean unique = false;

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public String getType() {
		return type;
	}

	@XmlAttribute
	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	@XmlAttribute
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return type + "=" + value; //$NON-NLS-1$
	}
	
	public String toXpath() {
		// A value holding an apostrophe is written in double quotes, which XPath 1.0 reads as the same literal.
		String quote = value != null && value.indexOf('\'') >= 0 ? "\"" : "'"; //$NON-NLS-1$ //$NON-NLS-2$
		return "@" + type + "=" + quote + value + quote; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public int hashCode() {
		// Hashing on type alone stays consistent with equals, because properties that are equal
		// always share a type.
		return Objects.hashCode(type);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Property other = (Property) obj;
		return Objects.equals(type, other.type) &&
				Objects.equals(value, other.value);
	}

	public boolean isIdOrName() {
		// The match is case-sensitive, so "ID" is not treated as an id.
		return "id".equals(type) || "name".equals(type);
	}

	public static Collector<Property, ?, String> joinToXpath() {
		return Collectors.mapping(Property::toXpath, Collectors.joining(JOIN_DELIMITER, JOIN_PREFIX, JOIN_SUFFIX));
	}

	/**
	 * Group 1 is the attribute name (word characters and hyphens). The value is taken from group 2
	 * when single-quoted, or from group 3 when double-quoted.
	 */
	private static final Pattern propertyPattern = Pattern.compile("@([\\w\\-]+)=(?:'(.+)'|\"(.+)\")");
	
	public static List<Property> parseXpath(String xpath) {
		int begin = xpath.indexOf(JOIN_PREFIX.charAt(JOIN_PREFIX.length() - 1)) + 1;
		if (begin == 0) {
			throw new IllegalArgumentException("XPath should start with " + JOIN_PREFIX);
		}
		if (!xpath.endsWith(JOIN_SUFFIX)) {
			throw new IllegalArgumentException("XPath should end with " + JOIN_SUFFIX);
		}
		int end = xpath.length() - JOIN_SUFFIX.length();
		// The word "and" must have whitespace on both sides and the next attribute after it. The inner text
		// "@id='a' and @name='b and c'" therefore splits into two parts, which become id=a and name=b and c.
		return Stream.of(Pattern.compile("\\s+"+JOIN_DELIMITER.trim()+"\\s+(?=@[\\w\\-]+=)").split(xpath.substring(begin, end)))
				.map(s -> {
					Matcher matcher = propertyPattern.matcher(s);
					if (!matcher.matches()) {
						throw new IllegalArgumentException("XPath expression should match @attribute=value: \"" + s + "\"");
					}
					
					String value = matcher.group(2);
					if (value == null) {
						value = matcher.group(3);
					}
					
					return create(matcher.group(1), value);
				})
				.collect(Collectors.toList());		
	}
	
	/**
	 * Convenience factory that sets both fields and leaves unique false.
	 */
	public static Property create(String type, String value) {
		Property property = new Property();
		property.setType(type);
		property.setValue(value);
		return property;
	}
	
}
