// Stand-in for the maker's unique-XPath library: the shortest XPath that selects exactly one node of a tree.
package com.torlelin.util.uniquexpath2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Candidates are built from the node's element name and from up to three of the given properties that the node has,
 * shortest first. When none selects the node alone, the path of the parent is made unique first and the node is
 * addressed below it, by property or finally by its position among its siblings of the same name.
 */
public class UniqueXpath<T> {

	private static final int MAX_COMBINED = 3;

	private final XpathEvaluator<T> evaluator;
	private final Function<T, String> name;
	private final BiFunction<T, String, String> attribute;
	private final Function<T, T> parent;
	private final Function<T, List<T>> children;

	public UniqueXpath(XpathEvaluator<T> evaluator, Function<T, String> name, BiFunction<T, String, String> attribute,
			Function<T, T> parent, Function<T, List<T>> children) {
		this.evaluator = evaluator;
		this.name = name;
		this.attribute = attribute;
		this.parent = parent;
		this.children = children;
	}

	/**
	 * @param properties attribute names that may identify the node, the most significant first
	 */
	public String generate(List<String> properties, T node) throws UniqueXpathNotFoundException {
		if (node == null || !evaluator.contains(node)) {
			throw new UniqueXpathNotFoundException("The node is not part of the tree");
		}
		List<String> steps = steps(properties, node);
		for (String step : steps) {
			if (selectsOnly("//" + step, node)) {
				return "//" + step;
			}
		}
		T up = parent.apply(node);
		String elementName = XpathEvaluator.xmlName(name.apply(node), "node");
		if (up == null) {
			return "/" + elementName;
		}
		String base = generate(properties, up);
		for (String step : steps) {
			if (selectsOnly(base + "/" + step, node)) {
				return base + "/" + step;
			}
		}
		int position = 0;
		for (T sibling : children.apply(up)) {
			if (elementName.equals(XpathEvaluator.xmlName(name.apply(sibling), "node"))) {
				position++;
			}
			if (sibling == node) {
				break;
			}
		}
		String xpath = base + "/" + elementName + "[" + position + "]";
		if (!selectsOnly(xpath, node)) {
			throw new UniqueXpathNotFoundException("No unique XPath for " + node);
		}
		return xpath;
	}

	private boolean selectsOnly(String xpath, T node) {
		List<T> found = evaluator.evaluate(xpath);
		return found.size() == 1 && found.get(0) == node;
	}

	private List<String> steps(List<String> properties, T node) {
		List<String> conditions = new ArrayList<>();
		for (String property : properties) {
			String value = attribute.apply(node, property);
			if (value != null && !value.isEmpty()) {
				conditions.add("@" + XpathEvaluator.xmlName(property, "_") + "=" + literal(value));
			}
		}
		List<String> predicates = new ArrayList<>();
		combine(conditions, 0, "", 0, predicates);
		String elementName = XpathEvaluator.xmlName(name.apply(node), "node");
		List<String> steps = new ArrayList<>();
		for (String predicate : predicates) {
			steps.add("*[" + predicate + "]");
			steps.add(elementName + "[" + predicate + "]");
		}
		steps.add(elementName);
		steps.sort(Comparator.comparingInt(String::length));
		return steps;
	}

	private static void combine(List<String> conditions, int from, String prefix, int size, List<String> out) {
		for (int i = from; i < conditions.size(); i++) {
			String predicate = prefix.isEmpty() ? conditions.get(i) : prefix + " and " + conditions.get(i);
			out.add(predicate);
			if (size + 1 < MAX_COMBINED) {
				combine(conditions, i + 1, predicate, size + 1, out);
			}
		}
	}

	/** An XPath 1.0 string literal for any text. */
	static String literal(String value) {
		if (value.indexOf('\'') < 0) {
			return "'" + value + "'";
		}
		if (value.indexOf('"') < 0) {
			return '"' + value + '"';
		}
		return "concat('" + value.replace("'", "', \"'\", '") + "')";
	}
}
