// Stand-in for the cloud client's dump of a device's UI trees.
package com.torlelin.cloud.v2.screen;

import com.google.gson.JsonObject;
import com.torlelin.cloud.v2.dump.DumpNode;

/** A dump reply: {"instrumented": node, "nonInstrumented": node}, either may be absent. */
public class DumpResponse {
	private final DumpNode instrumented;
	private final DumpNode nonInstrumented;

	public DumpResponse(DumpNode instrumented, DumpNode nonInstrumented) {
		this.instrumented = instrumented;
		this.nonInstrumented = nonInstrumented;
	}

	static DumpResponse fromJson(JsonObject o) {
		return new DumpResponse(o.has("instrumented") ? DumpNode.parse(o.get("instrumented").toString()) : null,
				o.has("nonInstrumented") ? DumpNode.parse(o.get("nonInstrumented").toString()) : null);
	}

	public DumpNode getInstrumentedDump() {
		return instrumented;
	}

	public DumpNode getNonInstrumentedDump() {
		return nonInstrumented;
	}

	/** The instrumented tree, or else the non-instrumented one. */
	public DumpNode getDefaultDump() {
		return instrumented != null ? instrumented : nonInstrumented;
	}
}
