// Stand-in for the device cloud server: serves the cloud REST API and device sessions on this machine.
package com.torlelin.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.Executors;

/**
 * The stand-in device cloud. Settings come from the file named by the system property standin.settings, or from
 * the standin.json shipped in the jar. The port and data folder of the settings can be overridden by the system
 * properties standin.port and standin.data (port 0 = any free port).
 */
public class CloudServer {

	private final HttpServer server;
	private final StandinCloud cloud;

	private CloudServer(HttpServer server, StandinCloud cloud) {
		this.server = server;
		this.cloud = cloud;
	}

	public static void main(String[] args) throws IOException {
		StandinCloud settings = loadSettings(null);
		int port = Integer.getInteger("standin.port", settings.port);
		String data = System.getProperty("standin.data", settings.data);
		start(port, Path.of(data));
	}

	private static StandinCloud loadSettings(File dataDir) throws IOException {
		String file = System.getProperty("standin.settings");
		try (InputStream in = file != null ? new FileInputStream(file)
				: CloudServer.class.getResourceAsStream("/standin.json");
				Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			return StandinCloud.load(r, dataDir == null ? new File(".") : dataDir);
		}
	}

	/** Starts the stand-in on the port (0 = any free port) with the shipped settings and the data folder. */
	public static CloudServer start(int port, Path dataDir) throws IOException {
		System.setProperty("java.awt.headless", "true");
		StandinCloud cloud = loadSettings(dataDir.toFile());
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in cloud");
			t.setDaemon(true);
			return t;
		}));
		CloudServer server = new CloudServer(http, cloud);
		http.createContext("/api/", new ApiHandler(cloud));
		http.createContext("/", exchange -> { // the cloud's web page: its devices and who holds them
			StringBuilder page = new StringBuilder("<html><body><h1>Stand-in cloud</h1><table>");
			for (StandinDevice d : cloud.devices) {
				page.append("<tr><td>").append(d.name).append("</td><td>").append(d.os).append(' ').append(d.osVersion)
						.append("</td><td>").append(d.getStatus()).append("</td><td>")
						.append(d.getHolder() == null ? "" : d.getHolder()).append("</td></tr>");
			}
			byte[] body = page.append("</table></body></html>").toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		com.torlelin.standin.grid.GridEndpoints.register(server);
		http.start();
		System.out.println("Stand-in cloud listening on " + server.getUrl());
		return server;
	}

	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The HTTP server, for more endpoints. */
	public HttpServer getHttpServer() {
		return server;
	}

	/** The cloud's state: users, keys, devices and applications. */
	public StandinCloud getCloud() {
		return cloud;
	}
}
