// Stand-in for the maker's dump model: who made a dump and when.
package com.torlelin.cloud.v2.dump;

import com.google.gson.JsonObject;
import com.torlelin.cloud.v2.pojo.Device;

public class DumpMetadata {

	final Device.OS os;
	final String agentVersion;
	final String model;
	final String uid;
	final long created;

	public DumpMetadata(Device.OS os, String agentVersion, String model, String uid, long created) {
		this.os = os;
		this.agentVersion = agentVersion;
		this.model = model;
		this.uid = uid;
		this.created = created;
	}

	JsonObject toJson() {
		JsonObject object = new JsonObject();
		object.addProperty("os", os == null ? null : os.name());
		object.addProperty("agentVersion", agentVersion);
		object.addProperty("model", model);
		object.addProperty("uid", uid);
		object.addProperty("created", created);
		return object;
	}

	static DumpMetadata fromJson(JsonObject object) {
		String os = string(object, "os");
		return new DumpMetadata(os == null ? null : Device.OS.valueOf(os), string(object, "agentVersion"),
				string(object, "model"), string(object, "uid"), object.has("created") ? object.get("created").getAsLong() : 0);
	}

	private static String string(JsonObject object, String key) {
		return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
	}
}
