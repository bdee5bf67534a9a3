// Stand-in for the device cloud's REST API and device sessions.
package com.torlelin.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


import com.torlelin.standin.StandinCloud.Caller;

/**
 * /api/v1/... : the user, devices, device sessions (/devices/{id}/session/...), applications and support data.
 * Callers authenticate with "Authorization: Bearer &lt;access key&gt;" or "Basic" user and password (project in
 * "X-Project-Id"). Errors are the HTTP status with a JSON body {"message": ...}.
 */
class ApiHandler implements HttpHandler {

	private static final Gson GSON = new Gson();
	private static final int LATEST_LOG_LINES = 100;
	private final StandinCloud cloud;
	private final List<String> requestLog = new ArrayList<>();

	ApiHandler(StandinCloud cloud) {
		this.cloud = cloud;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			synchronized (requestLog) {
				requestLog.add(System.currentTimeMillis() + " " + method + " " + path);
			}
			Map<String, String> query = query(ex);
			Caller caller = authenticate(ex);
			String[] p = path.substring("/api/v1/".length()).split("/");
			Object result = route(ex, method, p, query, caller);
			if (result instanceof byte[]) {
				send(ex, 200, (String) query.getOrDefault("contentType", "image/png"), (byte[]) result);
			} else {
				sendJson(ex, 200, result == null ? new JsonObject() : GSON.toJsonTree(result));
			}
		} catch (DeviceException e) {
			JsonObject o = new JsonObject();
			o.addProperty("message", e.getMessage());
			sendJson(ex, e.status, o);
		} catch (RuntimeException e) {
			JsonObject o = new JsonObject();
			o.addProperty("message", String.valueOf(e));
			sendJson(ex, 400, o);
		} finally {
			ex.close();
		}
	}

	private Object route(HttpExchange ex, String method, String[] p, Map<String, String> q, Caller caller)
			throws IOException {
		String what = method + " " + p[0] + (p.length > 2 ? "/" + p[2] : "") + (p.length > 3 ? "/" + p[3] : "");
		switch (what) {
		case "GET user":
			return user(caller);
		case "GET access-key": {
			JsonObject o = new JsonObject();
			o.addProperty("accessKey", cloud.accessKeyOf(caller));
			return o;
		}
		case "GET devices":
			return p.length > 1 ? device(cloud.device(Integer.parseInt(p[1])))
					: cloud.query(q.get("query")).stream().map(this::device).toArray();
		case "POST devices/release":
			return release(cloud.device(Integer.parseInt(p[1])), caller);
		case "POST devices/open": {
			StandinDevice d = cloud.device(Integer.parseInt(p[1]));
			d.lock(caller.user.name);
			return info(d);
		}
		case "GET applications":
			return p.length > 1 ? app(cloud.application(Integer.parseInt(p[1])))
					: cloud.applications().stream()
							.filter(a -> "CLOUD_ADMIN".equals(caller.user.role) || a.projectId == caller.project.id)
							.map(this::app).toArray();
		case "POST applications": {
			checkCanUpload(caller);
			long project = Long.parseLong(q.getOrDefault("project", String.valueOf(caller.project.id)));
			if (!caller.user.projects.contains(project)) {
				throw new DeviceException(403, "not a member of project " + project);
			}
			return app(cloud.upload(project, q.get("name"), ex.getRequestBody().readAllBytes()));
		}
		case "DELETE applications":
			checkCanUpload(caller);
			cloud.deleteApplication(Integer.parseInt(p[1]));
			return null;
		case "POST applications/uninstall": {
			StandinDevice d = held(cloud.device(Integer.parseInt(q.get("device"))), caller);
			JsonObject o = new JsonObject();
			o.addProperty("result", d.uninstall(cloud.application(Integer.parseInt(p[1])).packageName));
			return o;
		}
		case "GET support-data":
			q.put("contentType", "application/zip");
			return supportData(q);
		default:
			if (p[0].equals("devices") && p.length > 3 && p[2].equals("session")) {
				// the last events of a session (its close) reach its user once nobody holds the device
				StandinDevice d = cloud.device(Integer.parseInt(p[1]));
				return session(ex, method, p, q, p[3].equals("poll") && d.getHolder() == null ? d : held(d, caller));
			}
			throw new DeviceException(404, "no such resource: " + method + " " + String.join("/", p));
		}
	}

	private Object session(HttpExchange ex, String method, String[] p, Map<String, String> q, StandinDevice d)
			throws IOException {
		String op = method + " " + String.join("/", java.util.Arrays.copyOfRange(p, 3, p.length));
		JsonObject body = method.equals("POST") ? body(ex) : new JsonObject();
		JsonObject o = new JsonObject();
		switch (op) {
		case "GET info":
			return info(d);
		case "GET poll": {
			o.addProperty("frame", d.getFrame());
			o.addProperty("width", d.getWidth());
			o.addProperty("height", d.getHeight());
			o.add("events", GSON.toJsonTree(d.eventsSince(Integer.parseInt(q.getOrDefault("since", "0")))));
			return o;
		}
		case "GET screen":
			return d.screenshot();
		case "POST touch":
			d.click(body.get("x").getAsInt(), body.get("y").getAsInt());
			return null;
		case "POST type":
			d.type(body.get("text").getAsString());
			return null;
		case "POST scroll":
			d.scroll(body.get("dy").getAsInt());
			return null;
		case "POST key":
			d.pressKey(body.get("key").getAsString());
			return null;
		case "POST extend":
			o.addProperty("reservationEnd", d.extendReservation());
			o.addProperty("serverTime", System.currentTimeMillis());
			return o;
		case "GET dump":
			o.add("instrumented", d.dump());
			if ("BOTH".equals(q.get("mode"))) {
				JsonObject non = d.dump();
				non.addProperty("dumpElementType", "NONINSTRUMENTED");
				o.add("nonInstrumented", non);
			}
			return o;
		case "POST install":
			d.install(cloud.application(body.get("application").getAsInt()));
			return null;
		case "POST launch": {
			StandinApp app = cloud.application(body.get("application").getAsInt());
			d.launch(app.packageName, body.get("reset").getAsBoolean());
			return null;
		}
		case "POST url":
			d.openUrl(body.get("url").getAsString());
			return null;
		case "POST recording/start":
			d.startRecording();
			return null;
		case "GET recording":
			return d.getRecording();
		case "POST recording/stop":
			return d.stopRecording();
		default:
			throw new DeviceException(404, "no such session operation: " + op);
		}
	}

	private Caller authenticate(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Bearer ")) {
			return cloud.byAccessKey(auth.substring(7).trim());
		}
		if (auth != null && auth.startsWith("Basic ")) {
			String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8)
					.split(":", 2);
			String project = ex.getRequestHeaders().getFirst("X-Project-Id");
			return cloud.byPassword(up[0], up.length > 1 ? up[1] : "", project == null ? null : Long.valueOf(project));
		}
		throw new DeviceException(401, "authentication required");
	}

	private JsonObject user(Caller c) {
		JsonObject o = new JsonObject();
		o.addProperty("name", c.user.name);
		o.addProperty("role", c.user.role);
		o.addProperty("projectId", c.project.id);
		o.addProperty("projectName", c.project.name);
		o.addProperty("canUploadDeleteApplications", c.user.isAdmin());
		JsonArray projects = new JsonArray();
		for (long id : c.user.projects) {
			projects.add(GSON.toJsonTree(cloud.project(id).orElseThrow()));
		}
		o.add("projects", projects);
		return o;
	}

	private JsonObject device(StandinDevice d) {
		JsonObject o = new JsonObject();
		o.addProperty("id", d.id);
		o.addProperty("uid", d.serial);
		o.addProperty("name", d.name);
		o.addProperty("os", d.os);
		o.addProperty("osVersion", d.osVersion);
		o.addProperty("model", d.model);
		o.addProperty("manufacturer", d.manufacturer);
		o.addProperty("category", d.category);
		o.addProperty("status", d.getStatus().name());
		o.addProperty("currentUser", d.getHolder());
		return o;
	}

	private JsonObject info(StandinDevice d) {
		JsonObject o = device(d);
		o.addProperty("agentVersion", "1.0-standin");
		o.addProperty("reservationEnd", d.getReservationEnd());
		o.addProperty("serverTime", System.currentTimeMillis());
		o.addProperty("eventSeq", d.nextEventSeq());
		return o;
	}

	private JsonObject release(StandinDevice d, Caller c) {
		String holder = d.getHolder();
		if (holder != null && !holder.equals(c.user.name) && !c.user.isAdmin()) {
			throw new DeviceException(403, "device " + d.id + " is held by another user");
		}
		JsonObject o = new JsonObject();
		o.addProperty("released", holder != null);
		d.release();
		return o;
	}

	private static StandinDevice held(StandinDevice d, Caller c) {
		if (!c.user.name.equals(d.getHolder())) {
			throw new DeviceException(409, "device " + d.id + " is not reserved by " + c.user.name);
		}
		return d;
	}

	private static void checkCanUpload(Caller c) {
		if (!c.user.isAdmin()) {
			throw new DeviceException(403, "user " + c.user.name + " cannot upload or delete applications");
		}
	}

	private JsonObject app(StandinApp a) {
		JsonObject o = GSON.toJsonTree(a).getAsJsonObject();
		o.remove("file");
		o.remove("os");
		o.addProperty("osType", a.os);
		o.addProperty("name", a.getName());
		if (!a.isAndroid()) {
			o.remove("mainActivity");
			o.addProperty("bundleIdentifier", a.packageName);
		}
		o.addProperty("applicationIcon", Base64.getEncoder().encodeToString(icon(a.applicationName)));
		return o;
	}

	/** A 32x32 PNG: the first letter of the name on a colour drawn from the name. */
	private static byte[] icon(String name) {
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(name.hashCode() & 0x7f7f7f));
		g.fillRect(0, 0, 32, 32);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
		g.drawString(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(), 9, 24);
		g.dispose();
		return StandinDevice.png(img);
	}

	/** A zip of the cloud's request log (the latest lines or all) and of the device's log when one is named. */
	private byte[] supportData(Map<String, String> q) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		boolean all = "ALL".equals(q.get("logs"));
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			List<String> lines;
			synchronized (requestLog) {
				lines = new ArrayList<>(requestLog);
			}
			entry(zip, "cloud.log", all ? lines : lines.subList(Math.max(0, lines.size() - LATEST_LOG_LINES), lines.size()));
			if (q.get("device") != null) {
				StandinDevice d = cloud.device(Integer.parseInt(q.get("device")));
				entry(zip, "device_" + d.serial + ".log", d.getLog());
				zip.putNextEntry(new ZipEntry("device_" + d.serial + ".json"));
				zip.write(GSON.toJson(device(d)).getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	private static void entry(ZipOutputStream zip, String name, List<String> lines) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
	}

	private static JsonObject body(HttpExchange ex) throws IOException {
		String s = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JsonElement e = s.isBlank() ? new JsonObject() : JsonParser.parseString(s);
		return e.getAsJsonObject();
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
		send(ex, status, "application/json", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
