// Stand-in for the maker's unique-XPath library: XPath 1.0 over any tree, through a DOM mirror of it.
package com.torlelin.util.uniquexpath2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each tree node becomes an element named by {@code name} whose attributes are the node's attributes as text. The DOM
 * is built once; results are mapped back to the tree nodes (attribute and text results to their element).
 */
public class XpathEvaluator<T> {

	private final Document document;
	private final Map<Node, T> nodes = new IdentityHashMap<>();
	private final Map<T, Element> elements = new IdentityHashMap<>();

	public XpathEvaluator(T root, Function<T, String> name, BiConsumer<T, BiConsumer<String, Object>> attributes,
			Function<T, List<T>> children) {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		document.appendChild(build(root, name, attributes, children));
	}

	private Element build(T node, Function<T, String> name, BiConsumer<T, BiConsumer<String, Object>> attributes,
			Function<T, List<T>> children) {
		Element element = document.createElement(xmlName(name.apply(node), "node"));
		attributes.accept(node, (key, value) -> {
			if (value != null) {
				element.setAttribute(xmlName(key, "_"), String.valueOf(value));
			}
		});
		nodes.put(element, node);
		elements.put(node, element);
		for (T child : children.apply(node)) {
			element.appendChild(build(child, name, attributes, children));
		}
		return element;
	}

	/** Characters a name may not hold become '_', so that every node can be addressed. */
	static String xmlName(String name, String fallback) {
		if (name == null || name.isEmpty()) {
			return fallback;
		}
		StringBuilder result = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			boolean valid = Character.isLetter(c) || c == '_'
					|| (i > 0 && (Character.isDigit(c) || c == '-' || c == '.'));
			result.append(valid ? c : '_');
		}
		return result.toString();
	}

	/** True when the node is part of the evaluated tree. */
	boolean contains(T node) {
		return elements.containsKey(node);
	}

	public List<T> evaluate(String xpath) {
		NodeList result;
		try {
			result = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODESET);
		} catch (XPathExpressionException | RuntimeException e) {
			throw new XpathOperationException("Invalid XPath " + xpath, e);
		}
		List<T> found = new ArrayList<>();
		Set<T> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		for (int i = 0; i < result.getLength(); i++) {
			Node node = result.item(i);
			if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
				node = ((org.w3c.dom.Attr) node).getOwnerElement();
			} else if (node.getNodeType() != Node.ELEMENT_NODE) {
				node = node.getParentNode();
			}
			T t = nodes.get(node);
			if (t != null && seen.add(t)) {
				found.add(t);
			}
		}
		return found;
	}
}
