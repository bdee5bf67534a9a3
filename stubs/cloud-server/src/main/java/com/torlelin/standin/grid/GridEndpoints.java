// Stand-in for the device cloud's grid: the grid REST API, the device agent, WebDriver and the manager.
package com.torlelin.standin.grid;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torlelin.standin.CloudServer;
import com.torlelin.standin.DeviceException;
import com.torlelin.standin.StandinCloud;
import com.torlelin.standin.StandinCloud.Caller;
import com.torlelin.standin.StandinDevice;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The grid's endpoints on the stand-in's HTTP server:
 * <ul>
 * <li>/api/v1/grid/wait-for-device, get-devices-information, release-device: the grid REST API (form fields in,
 * JSON with a "status" out; the access key as Bearer, or Basic with a "projectName" header);</li>
 * <li>/ehm/xmlrpc: the device agent (XML-RPC), and /ehm/files/{session}[/{token}]: the session's files;</li>
 * <li>/wd/hub: WebDriver sessions whose scripts run the agent's commands;</li>
 * <li>/manager/tests/{id}: the manager, where test runs are published.</li>
 * </ul>
 */
public class GridEndpoints {

	static final Gson GSON = new Gson();
	static final String EHM_PREFIX = "/ehm";

	final StandinCloud cloud;
	final String url;
	final Map<String, GridSession> sessions = new ConcurrentHashMap<>();
	final Map<String, JsonObject> publishedTests = new ConcurrentHashMap<>();
	final DeviceCommands commands;

	private GridEndpoints(StandinCloud cloud, String url) {
		this.cloud = cloud;
		this.url = url;
		this.commands = new DeviceCommands(this);
	}

	public static void register(CloudServer server) {
		GridEndpoints grid = new GridEndpoints(server.getCloud(), server.getUrl());
		HttpServer http = server.getHttpServer();
		http.createContext("/api/v1/grid/", grid::handleRest);
		http.createContext(EHM_PREFIX + "/", new Agent(grid)::handle);
		http.createContext("/wd/hub/", new WebDriverEndpoint(grid)::handle);
		http.createContext("/manager/", grid::handleManager);
	}

	// ---- grid REST API

	private void handleRest(HttpExchange ex) throws IOException {
		JsonObject reply;
		int status = 200;
		try {
			Caller caller = caller(ex);
			Map<String, String> form = form(ex);
			String path = ex.getRequestURI().getPath().substring("/api/v1/grid".length());
			switch (ex.getRequestMethod() + " " + path) {
			case "POST /wait-for-device":
				reply = waitForDevice(caller, form);
				break;
			case "GET /get-devices-information":
				reply = reply("SUCCESS", null);
				reply.addProperty("data", devicesInformation());
				break;
			case "POST /release-device":
				reply = releaseDevice(caller, form.get("sessionId"));
				break;
			default:
				throw new DeviceException(404, "no such grid request: " + ex.getRequestMethod() + " " + path);
			}
		} catch (DeviceException e) {
			status = e.status;
			reply = reply("ERROR", e.getMessage());
			reply.addProperty("error", e.getMessage());
		}
		send(ex, status, "application/json", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reserves an available device that matches the query for the caller. With none available the request is
	 * QUEUED (polled again with its sessionId), or refused when only an available device will do.
	 */
	private synchronized JsonObject waitForDevice(Caller caller, Map<String, String> form) {
		String query = form.getOrDefault("deviceQuery", "");
		List<StandinDevice> matching = cloud.query(query);
		if (matching.isEmpty()) {
			throw new DeviceException(404, "No device matches the query " + query);
		}
		GridSession session = form.get("sessionId") == null ? null : sessions.get(form.get("sessionId"));
		if (session == null || !session.active || session.device != null) {
			session = new GridSession(caller, form.get("testName"), !"false".equals(form.get("releaseDevice")));
			sessions.put(session.id, session);
		}
		JsonObject data = new JsonObject();
		data.addProperty("sessionId", session.id);
		for (StandinDevice d : matching) {
			if (d.getStatus() == StandinDevice.Status.AVAILABLE) {
				d.lock(caller.user.name);
				session.device = d;
				int port = Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
				data.addProperty("managerUrl", url + "/manager");
				data.addProperty("ehmHostOrIp", "localhost");
				data.addProperty("ehmPort", String.valueOf(port));
				data.addProperty("ehmSecured", false);
				data.addProperty("ehmUrlPrefix", EHM_PREFIX);
				data.addProperty("ehmUrl", url + EHM_PREFIX);
				data.addProperty("ehmUrlRemote", false);
				JsonObject reply = reply("SUCCESS", "Device " + d.name + " (" + d.serial + ") reserved for "
						+ form.get("testName") + ". Link for view: ");
				reply.add("data", data);
				return reply;
			}
		}
		if ("true".equals(form.get("onlyAvailable"))) {
			sessions.remove(session.id);
			throw new DeviceException(409, "No available device matches the query " + query);
		}
		JsonObject reply = reply("QUEUED", "Waiting for a device that matches the query " + query);
		reply.add("data", data);
		return reply;
	}

	private JsonObject releaseDevice(Caller caller, String sessionId) {
		GridSession session = sessionId == null ? null : sessions.get(sessionId);
		if (session == null || !session.caller.user.name.equals(caller.user.name)) {
			throw new DeviceException(404, "No session " + sessionId);
		}
		session.end();
		return reply("SUCCESS", "Session " + sessionId + " ended");
	}

	/** The devices as a JSON text. */
	String devicesInformation() {
		JsonArray devices = new JsonArray();
		for (StandinDevice d : cloud.query("")) {
			JsonObject o = new JsonObject();
			o.addProperty("serialNumber", d.serial);
			o.addProperty("name", d.name);
			o.addProperty("os", d.os);
			o.addProperty("version", d.osVersion);
			o.addProperty("model", d.model);
			o.addProperty("manufacturer", d.manufacturer);
			o.addProperty("category", d.category);
			o.addProperty("status", d.getStatus().name());
			o.addProperty("currentUser", d.getHolder());
			devices.add(o);
		}
		return GSON.toJson(devices);
	}

	private static JsonObject reply(String status, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("status", status);
		o.addProperty("message", message);
		return o;
	}

	// ---- manager

	/** POST /manager/tests/{id} with {"testName", "project"}: publishes a test run with the reports of its device session. */
	private void handleManager(HttpExchange ex) throws IOException {
		JsonObject reply;
		int status = 200;
		try {
			Caller caller = caller(ex);
			String[] p = ex.getRequestURI().getPath().split("/");
			if (!ex.getRequestMethod().equals("POST") || p.length != 4 || !p[2].equals("tests")) {
				throw new DeviceException(404, "no such manager request: " + ex.getRequestURI().getPath());
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JsonElement run = body.isBlank() ? new JsonObject() : JsonParser.parseString(body);
			JsonObject test = run.isJsonObject() ? run.getAsJsonObject() : new JsonObject();
			test.addProperty("id", p[3]);
			test.addProperty("user", caller.user.name);
			test.addProperty("published", System.currentTimeMillis());
			JsonArray reports = new JsonArray();
			for (GridSession s : sessions.values()) {
				if (p[3].equals(s.properties.get("manager.test.id")) && s.device != null) {
					test.addProperty("device", s.device.serial);
					s.getReports().forEach(reports::add);
				}
			}
			test.add("reports", reports);
			publishedTests.put(p[3], test);
			reply = reply("SUCCESS", "Test " + p[3] + " published");
			reply.add("data", test);
		} catch (DeviceException e) {
			status = e.status;
			reply = reply("ERROR", e.getMessage());
		}
		send(ex, status, "application/json", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
	}

	// ---- HTTP helpers

	/** The caller of a request: "Bearer <access key>", or "Basic" user and password with a "projectName" header. */
	Caller caller(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Bearer ")) {
			return cloud.byAccessKey(auth.substring(7).trim());
		}
		if (auth != null && auth.startsWith("Basic ")) {
			String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8)
					.split(":", 2);
			return byPassword(up[0], up.length > 1 ? up[1] : "", ex.getRequestHeaders().getFirst("projectName"));
		}
		throw new DeviceException(401, "authentication required");
	}

	Caller byPassword(String user, String password, String projectName) {
		Long project = null;
		if (projectName != null && !projectName.isEmpty()) {
			project = cloud.projects.stream().filter(p -> p.name.equals(projectName)).findFirst()
					.orElseThrow(() -> new DeviceException(401, "unknown project " + projectName)).id;
		}
		return cloud.byPassword(user, password, project);
	}

	/** The fields of the query and of a form body. */
	static Map<String, String> form(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		return params((query == null ? "" : query + "&") + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	static Map<String, String> params(String raw) {
		Map<String, String> form = new HashMap<>();
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			if (!kv.isEmpty()) {
				int i = kv.indexOf('=');
				form.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}
}
