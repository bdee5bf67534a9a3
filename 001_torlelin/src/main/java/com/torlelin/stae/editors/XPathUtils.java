/*
 * Runs XPath queries against a DOM document and reports every matching element, together with the
 * query sources that matched nothing. The generic findAllElements does the work. The other two
 * overloads feed it either a single XPath string or repository objects converted through their
 * toXpath method. getAllRecs turns the matched elements into rectangles built from their x, y,
 * width and height attributes.
 */
package com.torlelin.stae.editors;

import com.torlelin.cloud.v2.repo.Obj;
import com.torlelin.stae.STPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.eclipse.swt.graphics.Rectangle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Deprecated
public class XPathUtils {

	/**
	 * Holds the matched items in query order and the inputs that produced no element; both lists
	 * are stored as passed in.
	 */
	public static class Result<T, O> {

		public final List<T> selection;
		public final List<O> notFoundObjs;

		public Result(List<T> elements, List<O> notFoundObjs) {
			this.selection = elements;
			this.notFoundObjs = notFoundObjs;
		}

	}

	/**
	 * A fresh XPath is built for each call and each object's expression is compiled on its own, so
	 * nothing is shared between calls. Only Element nodes count as matches, so an expression
	 * selecting just attributes or text puts its object in notFoundObjs. Matches from all objects
	 * go into one flat list, so a node matched by two objects appears twice.
	 */
	public static <O> Result<Element, O> findAllElements(Document doc, List<O> objs, Function<O, String> toXpath) throws Exception {
		if (objs == null || objs.isEmpty()) {
			// Null or empty input returns immutable empty lists without creating an XPath factory.
			return new Result<>(Collections.emptyList(), Collections.emptyList());
		}
		final XPathFactory xPathfactory = XPathFactory.newInstance();
		final XPath xpath = xPathfactory.newXPath();
		final ArrayList<Element> elements = new ArrayList<>();
		final ArrayList<O> notFoundObjs = new ArrayList<>();
		for (O obj : objs) {
			// A compile or evaluation error aborts the whole search and propagates, and results
			// gathered for earlier objects are lost.
			final XPathExpression expr = xpath.compile(toXpath.apply(obj));
			final NodeList nlist = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
			int foundCount = 0;
			for (int i = 0, length = nlist.getLength(); i < length; ++i) {
				Node item = nlist.item(i);
				if (item instanceof Element) {
					++foundCount;
					elements.add((Element) item);
				}
			}
			if (foundCount == 0) {
				notFoundObjs.add(obj);
			}
		}
		return new Result<>(elements, notFoundObjs);
	}

	public static Result<Element, String> findAllElements(Document doc, String xpath) throws Exception {
		// Wraps the one XPath in a singleton list and maps it with identity, so the string itself
		// is the query.
		return findAllElements(doc, Collections.singletonList(xpath), Function.identity());
	}

	public static Result<Element, Obj> findAllElements(Document doc, List<Obj> objs) throws Exception {
		return findAllElements(doc, objs, Obj::toXpath);
	}

	public static Result<Rectangle, Obj> getAllRecs(Document doc, List<Obj> obs) throws Exception {
		Result<Element, Obj> result = findAllElements(doc, obs);

		final ArrayList<Rectangle> recs = new ArrayList<>();
		for (Element e : result.selection) {
			try {
				// A missing or non-integer attribute makes parseInt throw, and that element is
				// then logged and skipped. So recs can be shorter than the element selection,
				// while notFoundObjs still lists only objects that matched no element.
				recs.add(new Rectangle(Integer.parseInt(e.getAttribute("x")),
						Integer.parseInt(e.getAttribute("y")),
						Integer.parseInt(e.getAttribute("width")),
						Integer.parseInt(e.getAttribute("height"))));
			} catch (Exception ex) {
				STPlugin.log("Unable to create rectangle", ex);
			}
		}
		return new Result<>(recs, result.notFoundObjs);
	}

}
