// Stand-in for the device agent (execution host): XML-RPC commands and file transfer of device sessions.
package com.torlelin.standin.grid;

import com.sun.net.httpserver.HttpExchange;
import com.torlelin.standin.DeviceException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

/**
 * {prefix}/xmlrpc: "agent.&lt;command&gt;" calls whose first parameter is the client ID
 * ("clientID:&lt;type&gt;:version=&lt;v&gt;:&lt;session id&gt;"); replies are structs with a "status".
 * {prefix}/files/{session}?name=...: POST stores a file and answers its token; {prefix}/files/{session}/{token}:
 * GET answers the file.
 */
class Agent {

	private final GridEndpoints grid;
	private final XmlRpcStreamServer xmlRpc = new XmlRpcStreamServer() {
	};

	Agent(GridEndpoints grid) {
		this.grid = grid;
		xmlRpc.setConfig(new XmlRpcServerConfigImpl());
		xmlRpc.setHandlerMapping(name -> this::call);
	}

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(GridEndpoints.EHM_PREFIX.length());
		try {
			if (path.equals("/xmlrpc") && ex.getRequestMethod().equals("POST")) {
				xmlRpc(ex);
			} else if (path.startsWith("/files/")) {
				files(ex, path.substring("/files/".length()).split("/"));
			} else {
				throw new DeviceException(404, "no such agent resource: " + path);
			}
		} catch (DeviceException e) {
			GridEndpoints.send(ex, e.status, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
		}
	}

	private void xmlRpc(HttpExchange ex) throws IOException {
		XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
		config.setEncoding("UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			xmlRpc.execute(config, new ServerStreamConnection() {
				@Override
				public InputStream newInputStream() {
					return ex.getRequestBody();
				}

				@Override
				public OutputStream newOutputStream() {
					return out;
				}

				@Override
				public void close() {
				}
			});
		} catch (XmlRpcException e) {
			throw new DeviceException(400, e.getMessage());
		}
		GridEndpoints.send(ex, 200, "text/xml", out.toByteArray());
	}

	private Object call(XmlRpcRequest request) throws XmlRpcException {
		String method = request.getMethodName();
		if (!method.startsWith("agent.") || request.getParameterCount() == 0) {
			throw new XmlRpcException("Unknown method " + method);
		}
		String command = method.substring("agent.".length());
		String clientId = String.valueOf(request.getParameter(0));
		List<Object> args = new ArrayList<>();
		for (int i = 1; i < request.getParameterCount(); i++) {
			args.add(request.getParameter(i));
		}
		GridSession session = grid.sessions.get(clientId.substring(clientId.lastIndexOf(':') + 1));
		Map<String, Object> reply;
		switch (command) {
		case "pingServer":
		case "disableRecovery":
		case "addXPathListener":
		case "removeXPathListener":
			reply = new HashMap<>();
			reply.put("status", true);
			break;
		case "lockDevice":
			reply = lockDevice(session, args.isEmpty() ? "" : String.valueOf(args.get(0)));
			break;
		default:
			reply = grid.commands.run(session, command, args);
		}
		reply.values().removeIf(v -> v == null);
		return reply;
	}

	/**
	 * The device the grid reserved for the session is locked to the client right away; the query, when given,
	 * must match it. The agent grants no licence: "license" is always false.
	 */
	private Map<String, Object> lockDevice(GridSession session, String query) {
		Map<String, Object> reply = new HashMap<>();
		reply.put("license", false);
		reply.put("validXPath", true);
		reply.put("status", false);
		if (session == null || !session.active || session.device == null) {
			return reply;
		}
		try {
			boolean matches = query.isEmpty() || session.device.matches(query);
			boolean held = session.caller.user.name.equals(session.device.getHolder());
			reply.put("status", matches && held);
			reply.put("name", session.device.name);
		} catch (DeviceException e) {
			reply.put("validXPath", false);
		}
		return reply;
	}

	private void files(HttpExchange ex, String[] p) throws IOException {
		GridSession session = grid.sessions.get(URLDecoder.decode(p[0], StandardCharsets.UTF_8));
		if (session == null) {
			throw new DeviceException(404, "no session " + p[0]);
		}
		if (ex.getRequestMethod().equals("POST") && p.length == 1) {
			String name = GridEndpoints.params(ex.getRequestURI().getRawQuery()).getOrDefault("name", "file");
			String token = session.putFile(name, ex.getRequestBody().readAllBytes());
			GridEndpoints.send(ex, 200, "text/plain", token.getBytes(StandardCharsets.UTF_8));
		} else if (ex.getRequestMethod().equals("GET") && p.length == 2) {
			byte[] content = session.getFile(URLDecoder.decode(p[1], StandardCharsets.UTF_8));
			if (content == null) {
				throw new DeviceException(404, "no file " + p[1] + " in session " + p[0]);
			}
			GridEndpoints.send(ex, 200, "application/octet-stream", content);
		} else {
			throw new DeviceException(404, "no such file request");
		}
	}
}
