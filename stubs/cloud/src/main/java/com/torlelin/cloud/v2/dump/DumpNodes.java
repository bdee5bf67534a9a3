// Stand-in for the maker's dump model: unique XPath generation over a dump tree.
package com.torlelin.cloud.v2.dump;

import com.torlelin.util.uniquexpath2.UniqueXpath;
import com.torlelin.util.uniquexpath2.XpathEvaluator;

public class DumpNodes {

	private DumpNodes() {
	}

	/** The XPath tree holds only the provider's attributes, which are all that a generated XPath may test. */
	public static UniqueXpath<DumpNode> createUniqueXpathGenerator(DumpNode root,
			DumpNodeSignificantPropertyProvider provider) {
		XpathEvaluator<DumpNode> evaluator = new XpathEvaluator<>(root, node -> node.getString("nodeName"),
				(node, consumer) -> provider.getProperties().forEach(key -> consumer.accept(key, node.getString(key))),
				DumpNode::getChildren);
		return new UniqueXpath<>(evaluator, node -> node.getString("nodeName"), DumpNode::getString,
				DumpNode::getParent, DumpNode::getChildren);
	}
}
