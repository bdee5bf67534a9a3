// Stand-in for the cloud client's live session to an open device: a polling client of the cloud's session API.
package com.torlelin.cloud.v2.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torlelin.cloud.v2.BackendException;
import com.torlelin.cloud.v2.CloudException;
import com.torlelin.cloud.v2.RestClient;
import com.torlelin.cloud.v2.pojo.Application;
import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.recorder.RecordedCommand;
import com.torlelin.cloud.v2.recorder.RecordedCommandFactory;
import com.torlelin.cloud.v2.recorder.TestDevelopmentFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A session to a device the user holds. It polls the cloud for the device's events and screen changes, hands each
 * new frame (PNG) to its ScreenReader and each message to its listeners, and sends touches, keys and commands.
 */
public class DeviceConnection {

	public static final int MOUSE_DOWN = 0;
	public static final int MOUSE_MOVE = 1;
	public static final int MOUSE_UP = 2;
	public static final int MOUSE_WHEEL_SCROLL = 3;

	static final int POLL_MS = 200;
	static final int LOST_AFTER_MS = 30_000;
	/** A press and release closer than this (device pixels) is a tap, else a swipe. */
	static final int TAP_SLOP = 10;

	private final RestClient rest;
	private final Device device;
	private final String base;
	private final DeviceInfo info;
	private final List<CloseListener> closeListeners = new CopyOnWriteArrayList<>();
	private final Map<MessageType<?>, List<Consumer<?>>> messageListeners = new ConcurrentHashMap<>();
	private volatile ConnectionProblemListener problemListener;
	private volatile ScreenReader reader;
	private volatile boolean closed, problem, forceFrame;
	private volatile int width, height;
	private int eventSeq, lastFrame = -1, downX, downY;
	private long failingSince;
	private Thread poller;

	private final Object recordingLock = new Object();
	private TestDevelopmentFile recordingFile;
	private final List<String> recordedJson = new ArrayList<>();
	private final List<RecordedCommand> recordedCommands = new ArrayList<>();

	/** A session opened by the cloud; info is the cloud's reply to the opening. */
	public DeviceConnection(RestClient cloudRest, Device device, JsonObject info) {
		this.rest = cloudRest.copy();
		this.device = device;
		this.base = "/api/v1/devices/" + device.getId() + "/session";
		this.info = RestClient.GSON.fromJson(info, DeviceInfo.class);
		this.eventSeq = info.get("eventSeq").getAsInt();
	}

	public DeviceKey getDeviceKey() {
		return new DeviceKey(device);
	}

	public void setConnectionProblemListener(ConnectionProblemListener listener) {
		problemListener = listener;
	}

	public void addCloseListener(CloseListener listener) {
		closeListeners.add(listener);
	}

	public <T> void addMessageListener(MessageType<T> type, Consumer<T> listener) {
		messageListeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(listener);
	}

	/** Starts delivering frames to the reader; fails if the device does not answer within the timeout. */
	public void connect(ScreenReader screenReader, int timeoutMs) throws IOException {
		reader = screenReader;
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (true) {
			try {
				poll();
				break;
			} catch (CloudException e) {
				if (e instanceof BackendException || System.currentTimeMillis() > deadline) {
					throw new IOException("Cannot connect to device " + device.getName() + ": " + e.getMessage(), e);
				}
				sleep(POLL_MS);
			}
		}
		poller = new Thread(this::pollLoop, "device session " + device.getName());
		poller.setDaemon(true);
		poller.start();
	}

	private void pollLoop() {
		while (!closed) {
			sleep(POLL_MS);
			try {
				if (!closed) {
					poll();
				}
				if (problem) {
					problem = false;
					ConnectionProblemListener l = problemListener;
					if (l != null) {
						l.onConnectionProblemResolved();
					}
				}
			} catch (BackendException e) {
				fireClose(1000, e.getMessage());
			} catch (CloudException e) {
				if (closed) {
					break;
				}
				long now = System.currentTimeMillis();
				if (!problem) {
					problem = true;
					failingSince = now;
					ConnectionProblemListener l = problemListener;
					if (l != null) {
						l.onConnectionProblem();
					}
				} else if (now - failingSince > LOST_AFTER_MS) {
					fireClose(1006, e.getMessage());
				}
			}
		}
	}

	private void poll() {
		JsonObject p = rest.get(base + "/poll?since=" + eventSeq).getAsJsonObject();
		width = p.get("width").getAsInt();
		height = p.get("height").getAsInt();
		for (JsonElement e : p.getAsJsonArray("events")) {
			JsonObject event = e.getAsJsonObject();
			eventSeq = event.get("seq").getAsInt() + 1;
			dispatch(event);
		}
		int frame = p.get("frame").getAsInt();
		ScreenReader r = reader;
		if (r != null && !closed && (frame != lastFrame || forceFrame)) {
			forceFrame = false;
			byte[] png = rest.getBytes(base + "/screen");
			lastFrame = frame;
			r.newScreen(new ScreenResponse(new ScreenConfig(width, height), frame), png, 0, png.length);
		}
		syncRecording();
	}

	@SuppressWarnings("unchecked")
	private void dispatch(JsonObject event) {
		String type = event.get("type").getAsString();
		if (type.equals("CLOSE")) {
			fireClose(event.get("code").getAsInt(), event.get("reason").getAsString());
			return;
		}
		for (Map.Entry<MessageType<?>, List<Consumer<?>>> en : messageListeners.entrySet()) {
			if (en.getKey().name.equals(type)) {
				Object message = RestClient.GSON.fromJson(event, en.getKey().payload);
				for (Consumer<?> l : en.getValue()) {
					((Consumer<Object>) l).accept(message);
				}
			}
		}
	}

	private void fireClose(int code, String reason) {
		if (closed) {
			return;
		}
		close();
		for (CloseListener l : closeListeners) {
			l.closed(code, reason);
		}
	}

	/** The viewport changed: the current frame is delivered again. */
	public void sendScaleMessage(int w, int h) {
		forceFrame = true;
	}

	/** A touch event at x, y of a frame of imgW x imgH: a press and release is a tap or, if it moved, a swipe. */
	public void sendMouseEvent(int type, int x, int y, int imgW, int imgH) throws IOException {
		sendMouseEvent(type, x, y, imgW, imgH, 0, 0, false, false, false);
	}

	/** As above; for MOUSE_WHEEL_SCROLL dy is in wheel units (120 a notch, positive up). */
	public void sendMouseEvent(int type, int x, int y, int imgW, int imgH, int dx, int dy, boolean ctrlOrCmd,
			boolean alt, boolean shift) throws IOException {
		int devX = imgW > 0 ? x * width / imgW : x;
		int devY = imgH > 0 ? y * height / imgH : y;
		JsonObject body = new JsonObject();
		try {
			switch (type) {
			case MOUSE_DOWN:
				downX = devX;
				downY = devY;
				return;
			case MOUSE_UP:
				body.addProperty("x", downX);
				body.addProperty("y", downY);
				if (Math.abs(devX - downX) + Math.abs(devY - downY) < TAP_SLOP) {
					rest.post(base + "/touch", body);
				} else {
					body.addProperty("dy", downY - devY);
					rest.post(base + "/scroll", body);
				}
				return;
			case MOUSE_WHEEL_SCROLL:
				body.addProperty("x", devX);
				body.addProperty("y", devY);
				body.addProperty("dy", -dy / 3);
				rest.post(base + "/scroll", body);
				return;
			default:
				// a move only matters at the release
			}
		} catch (CloudException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public void sendKeyPress(char c) {
		JsonObject body = new JsonObject();
		body.addProperty("text", String.valueOf(c));
		rest.post(base + "/type", body);
	}

	public void sendShortcut(Shortcut shortcut) {
		JsonObject body = new JsonObject();
		body.addProperty("key", shortcut.name());
		rest.post(base + "/key", body);
	}

	public DeviceInfo waitForDeviceInfo() throws InterruptedException {
		return info;
	}

	public ExtendReservationResponse extendReservation() {
		try {
			JsonObject o = rest.post(base + "/extend", (Object) null).getAsJsonObject();
			return new ExtendReservationResponse(null, o.get("reservationEnd").getAsLong(),
					o.get("serverTime").getAsLong());
		} catch (BackendException e) {
			return new ExtendReservationResponse(e.getMessage(), 0, 0);
		}
	}

	public DumpResponse dump(int timeoutMs) {
		return dump(timeoutMs, DumpMode.DEFAULT);
	}

	public DumpResponse dump(int timeoutMs, DumpMode mode) {
		return DumpResponse.fromJson(rest.get(base + "/dump?mode=" + mode, timeoutMs).getAsJsonObject());
	}

	/** Installs the application; false if the device refused. */
	public boolean install(Application app, boolean instrument) {
		JsonObject body = new JsonObject();
		body.addProperty("application", app.getId());
		body.addProperty("instrument", instrument);
		return tryPost("/install", body);
	}

	/** Brings the application to the front, reset or as it was; false if the device refused. */
	public boolean launch(Application app, boolean instrument, boolean reset) {
		JsonObject body = new JsonObject();
		body.addProperty("application", app.getId());
		body.addProperty("instrument", instrument);
		body.addProperty("reset", reset);
		return tryPost("/launch", body);
	}

	private boolean tryPost(String path, JsonObject body) {
		try {
			rest.post(base + path, body);
			return true;
		} catch (BackendException e) {
			return false;
		}
	}

	public void launchUrl(String url) {
		JsonObject body = new JsonObject();
		body.addProperty("url", url);
		rest.post(base + "/url", body);
	}

	/** Records into a new test of this device, with the given capabilities (or none). */
	public TestDevelopmentFile startRecording(Map<String, String> capabilities) {
		TestDevelopmentFile file = new TestDevelopmentFile(info);
		if (capabilities != null) {
			file.getTestCapabilities().putAll(capabilities);
		}
		return startRecordingTo(file);
	}

	/** Records into the file: each touch and typed text on the device becomes a command at its end. */
	public TestDevelopmentFile startRecordingTo(TestDevelopmentFile file) {
		synchronized (recordingLock) {
			rest.post(base + "/recording/start", (Object) null);
			recordingFile = file;
			recordedJson.clear();
			recordedCommands.clear();
		}
		return file;
	}

	/** Stops recording; the file recorded into, or null. */
	public TestDevelopmentFile stopRecording() {
		synchronized (recordingLock) {
			TestDevelopmentFile file = recordingFile;
			if (file != null) {
				syncRecording();
				rest.post(base + "/recording/stop", (Object) null);
				recordingFile = null;
			}
			return file;
		}
	}

	/** Brings the commands the device recorded into the file; a command still growing (typing) is replaced. */
	private void syncRecording() {
		synchronized (recordingLock) {
			TestDevelopmentFile file = recordingFile;
			if (file == null) {
				return;
			}
			JsonArray commands = rest.get(base + "/recording").getAsJsonArray();
			for (int i = 0; i < commands.size(); i++) {
				String json = commands.get(i).toString();
				if (i < recordedJson.size() && recordedJson.get(i).equals(json)) {
					continue;
				}
				RecordedCommand command = RecordedCommandFactory.getInstance().fromJson(json);
				List<RecordedCommand> list = file.getCommandsList();
				int index = list.size();
				if (i < recordedJson.size()) {
					RecordedCommand old = recordedCommands.get(i);
					index = list.indexOf(old) >= 0 ? list.indexOf(old) : index;
					file.remove(old);
					recordedJson.set(i, json);
					recordedCommands.set(i, command);
				} else {
					recordedJson.add(json);
					recordedCommands.add(command);
				}
				file.addCommand(Math.min(index, file.getCommandsList().size()), command);
			}
		}
	}

	void close() {
		closed = true;
		Thread t = poller;
		if (t != null && t != Thread.currentThread()) {
			t.interrupt();
		}
		rest.close();
	}

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
