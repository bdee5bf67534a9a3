// Stand-in for the device cloud's state: users, projects, access keys, devices and uploaded applications.
package com.torlelin.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The state of the stand-in cloud, loaded from the settings file; applications live in the data folder. */
public class StandinCloud {

	public static class Project {
		public long id;
		public String name;
	}

	public static class User {
		public String name;
		public String password;
		public String role;
		public List<Long> projects = new ArrayList<>();

		public boolean isAdmin() {
			return "CLOUD_ADMIN".equals(role) || "PROJECT_ADMIN".equals(role);
		}
	}

	public static class AccessKey {
		public String key;
		public String user;
		public long project;
	}

	/** Who calls: a user working in a project. */
	public static class Caller {
		public final User user;
		public final Project project;

		Caller(User user, Project project) {
			this.user = user;
			this.project = project;
		}
	}

	public int port;
	public String data;
	public List<Project> projects = new ArrayList<>();
	public List<User> users = new ArrayList<>();
	public List<AccessKey> accessKeys = new ArrayList<>();
	public List<StandinDevice> devices = new ArrayList<>();

	private transient File dataDir;
	private transient List<StandinApp> apps = new ArrayList<>();
	private transient List<AccessKey> issued = new ArrayList<>();
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	static StandinCloud load(Reader settings, File dataDir) throws IOException {
		StandinCloud cloud = GSON.fromJson(settings, StandinCloud.class);
		cloud.dataDir = dataDir;
		dataDir.mkdirs();
		File index = cloud.appIndex();
		if (index.exists()) {
			try (Reader r = new InputStreamReader(Files.newInputStream(index.toPath()), StandardCharsets.UTF_8)) {
				cloud.apps = GSON.fromJson(r, new TypeToken<List<StandinApp>>() {
				}.getType());
			}
		}
		File keys = cloud.issuedKeys();
		if (keys.exists()) {
			try (Reader r = new InputStreamReader(Files.newInputStream(keys.toPath()), StandardCharsets.UTF_8)) {
				cloud.issued = GSON.fromJson(r, new TypeToken<List<AccessKey>>() {
				}.getType());
				cloud.accessKeys.addAll(cloud.issued);
			}
		}
		return cloud;
	}

	public File getDataDir() {
		return dataDir;
	}

	private File issuedKeys() {
		return new File(dataDir, "issued-keys.json");
	}

	private File appIndex() {
		return new File(dataDir, "applications.json");
	}

	// ---- users and keys

	public Optional<User> user(String name) {
		return users.stream().filter(u -> u.name.equals(name)).findFirst();
	}

	public Optional<Project> project(long id) {
		return projects.stream().filter(p -> p.id == id).findFirst();
	}

	/** The caller that an access key stands for; 401 for an unknown key. */
	public synchronized Caller byAccessKey(String key) {
		AccessKey k = accessKeys.stream().filter(a -> a.key.equals(key)).findFirst()
				.orElseThrow(() -> new DeviceException(401, "invalid access key"));
		return new Caller(user(k.user).orElseThrow(), project(k.project).orElseThrow());
	}

	/** The caller for a user name and password, in the given project or the user's first one; 401 if refused. */
	public Caller byPassword(String name, String password, Long projectId) {
		User u = user(name).filter(x -> x.password.equals(password))
				.orElseThrow(() -> new DeviceException(401, "invalid user name or password"));
		long pid = projectId != null ? projectId : u.projects.get(0);
		if (!u.projects.contains(pid)) {
			throw new DeviceException(401, "user " + name + " is not in project " + pid);
		}
		return new Caller(u, project(pid).orElseThrow());
	}

	/** The access key of the caller in the caller's project; a new one is issued (and kept) if there is none yet. */
	public synchronized String accessKeyOf(Caller c) throws IOException {
		for (AccessKey k : accessKeys) {
			if (k.user.equals(c.user.name) && k.project == c.project.id) {
				return k.key;
			}
		}
		byte[] b = new byte[24];
		new SecureRandom().nextBytes(b);
		AccessKey k = new AccessKey();
		k.key = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
		k.user = c.user.name;
		k.project = c.project.id;
		accessKeys.add(k);
		issued.add(k);
		Files.write(issuedKeys().toPath(), GSON.toJson(issued).getBytes(StandardCharsets.UTF_8));
		return k.key;
	}

	// ---- devices

	public StandinDevice device(int id) {
		return devices.stream().filter(d -> d.id == id).findFirst()
				.orElseThrow(() -> new DeviceException(404, "device " + id + " not found"));
	}

	public Optional<StandinDevice> deviceBySerial(String serial) {
		return devices.stream().filter(d -> d.serial.equals(serial)).findFirst();
	}

	public List<StandinDevice> query(String query) {
		return devices.stream().filter(d -> query == null || query.isEmpty() || d.matches(query))
				.collect(Collectors.toList());
	}

	// ---- applications

	public synchronized List<StandinApp> applications() {
		return new ArrayList<>(apps);
	}

	public synchronized StandinApp application(int id) {
		return apps.stream().filter(a -> a.id == id).findFirst()
				.orElseThrow(() -> new DeviceException(404, "application " + id + " not found"));
	}

	/** An application by package/bundle name (the newest one), as test code names it ("cloud:name"). */
	public synchronized Optional<StandinApp> applicationByName(String name) {
		return apps.stream().filter(a -> a.packageName.equals(name) || a.getName().equals(name))
				.max((a, b) -> Long.compare(a.createdAt, b.createdAt));
	}

	/**
	 * Stores an uploaded .apk or .ipa. Its package, activity, name and version come from the AndroidManifest.xml
	 * or Info.plist in the archive when they are plain XML, or else from the file name (name-version.apk). The
	 * same application and version twice in a project is a conflict (409).
	 */
	public synchronized StandinApp upload(long projectId, String fileName, byte[] content) throws IOException {
		StandinApp app = new StandinApp();
		app.projectId = projectId;
		String lower = fileName.toLowerCase();
		if (!lower.endsWith(".apk") && !lower.endsWith(".ipa")) {
			throw new DeviceException(400, "not an .apk or .ipa file: " + fileName);
		}
		app.os = lower.endsWith(".apk") ? "ANDROID" : "IOS";
		String base = fileName.substring(0, fileName.length() - 4);
		Matcher m = Pattern.compile("(.*?)-(\\d[\\w.]*)").matcher(base);
		app.applicationName = m.matches() ? m.group(1) : base;
		app.version = m.matches() ? m.group(2) : "1.0";
		app.packageName = "com.standin." + app.applicationName.toLowerCase().replaceAll("[^a-z0-9]", "");
		app.mainActivity = ".MainActivity";
		readManifest(app, content);
		for (StandinApp a : apps) {
			if (a.projectId == projectId && a.os.equals(app.os) && a.packageName.equals(app.packageName)
					&& a.version.equals(app.version)) {
				throw new DeviceException(409, "application " + app.packageName + " " + app.version
						+ " already exists");
			}
		}
		app.id = apps.stream().mapToInt(a -> a.id).max().orElse(0) + 1;
		app.createdAt = System.currentTimeMillis();
		app.file = "app-" + app.id + (app.isAndroid() ? ".apk" : ".ipa");
		Files.write(app.getFile(dataDir).toPath(), content);
		apps.add(app);
		saveApps();
		return app;
	}

	private static void readManifest(StandinApp app, byte[] content) {
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				String text = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
				if (app.isAndroid() && e.getName().equals("AndroidManifest.xml")) {
					app.packageName = find(text, "package=\"([^\"]+)\"", app.packageName);
					app.version = find(text, "android:versionName=\"([^\"]+)\"", app.version);
					app.mainActivity = find(text, "<activity[^>]*android:name=\"([^\"]+)\"", app.mainActivity);
					app.applicationName = find(text, "<application[^>]*android:label=\"([^\"]+)\"",
							app.applicationName);
				} else if (!app.isAndroid() && e.getName().matches("Payload/[^/]+\\.app/Info\\.plist")) {
					app.packageName = plist(text, "CFBundleIdentifier", app.packageName);
					app.version = plist(text, "CFBundleShortVersionString", app.version);
					app.applicationName = plist(text, "CFBundleName", app.applicationName);
				}
			}
		} catch (IOException e) {
			// not a readable archive: the names come from the file name
		}
	}

	private static String find(String text, String regex, String otherwise) {
		Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
		return m.find() ? m.group(1) : otherwise;
	}

	private static String plist(String text, String key, String otherwise) {
		return find(text, "<key>" + key + "</key>\\s*<string>([^<]*)</string>", otherwise);
	}

	public synchronized void deleteApplication(int id) throws IOException {
		StandinApp app = application(id);
		apps.remove(app);
		Files.deleteIfExists(app.getFile(dataDir).toPath());
		saveApps();
	}

	private void saveApps() throws IOException {
		Files.write(appIndex().toPath(), GSON.toJson(apps).getBytes(StandardCharsets.UTF_8));
	}
}
