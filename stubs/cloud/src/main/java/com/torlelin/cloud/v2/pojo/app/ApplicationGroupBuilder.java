// Stand-in for the cloud client's grouping of applications into version groups.
package com.torlelin.cloud.v2.pojo.app;

import com.torlelin.cloud.v2.pojo.Application;
import com.torlelin.cloud.v2.pojo.Device;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Groups cloud applications by name and OS (newest version first); web applications stay single groups. */
public class ApplicationGroupBuilder {

	private final List<Object> order = new ArrayList<>();
	private final Map<String, CloudGroup> groups = new LinkedHashMap<>();

	public ApplicationGroupBuilder add(LocalWebApplication app) {
		order.add(app);
		return this;
	}

	public ApplicationGroupBuilder add(Application app) {
		String key = app.getOsType() + ":" + app.getName();
		CloudGroup group = groups.get(key);
		if (group == null) {
			groups.put(key, group = new CloudGroup());
			order.add(group);
		}
		group.apps.add(app);
		return this;
	}

	public List<ApplicationGroup> getGroups() {
		List<ApplicationGroup> result = new ArrayList<>();
		for (Object o : order) {
			if (o instanceof CloudGroup) {
				((CloudGroup) o).apps.sort(Comparator.comparingLong(Application::getCreatedAt).reversed());
			}
			result.add((ApplicationGroup) o);
		}
		return result;
	}

	private static class CloudGroup extends ApplicationGroup {
		final List<Application> apps = new ArrayList<>();

		@Override
		public String getName() {
			return apps.get(0).getName();
		}

		@Override
		public Device.OS getOsType() {
			return apps.get(0).getOsType();
		}

		@Override
		public Application getCurrentApp() {
			return apps.get(getCurrentIndex());
		}

		@Override
		public String[] getVersions() {
			return apps.stream().map(a -> a.hasVersion() ? a.getVersion() : "-").toArray(String[]::new);
		}
	}
}
