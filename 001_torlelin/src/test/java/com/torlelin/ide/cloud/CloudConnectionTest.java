package com.torlelin.ide.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.cloud.v2.AccessKeyCloudAuthentication;
import com.torlelin.cloud.v2.BackendException;
import com.torlelin.cloud.v2.CloudException;
import com.torlelin.cloud.v2.SupportData;
import com.torlelin.cloud.v2.pojo.Application;
import com.torlelin.cloud.v2.pojo.ApplicationUpload;
import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.pojo.Role;
import com.torlelin.cloud.v2.recorder.RecordedCommand;
import com.torlelin.cloud.v2.recorder.TestDevelopmentFile;
import com.torlelin.cloud.v2.screen.DeviceConnection;
import com.torlelin.cloud.v2.screen.DeviceConnectionManager;
import com.torlelin.cloud.v2.screen.DeviceKey;
import com.torlelin.stae.internal.ProgressMonitorAdapter;
import com.torlelin.standin.CloudServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.http.client.HttpResponseException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The cloud jobs as the views run them: a JobCloudConnection over a CloudConnection to the stand-in cloud. */
class CloudConnectionTest {

	static final String ADMIN_KEY = "ak-admin-4f1c9e27b3d05a68";
	static final String ALICE_KEY = "ak-alice-9b27e0c4d61f3a85";
	static final String BOB_KEY = "ak-bob-2d8a6f13c5e97b40";

	@TempDir
	static Path data;
	static CloudServer server;
	final List<Exception> errors = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		server = CloudServer.start(0, data);
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	JobCloudConnection connect(String key) {
		CloudConnection cloud = new CloudConnection(server.getUrl(), new AccessKeyCloudAuthentication(key),
				(c, e) -> errors.add(e), null, null);
		return new JobCloudConnection(cloud, new NullProgressMonitor());
	}

	@Test
	void listsDevicesWithTheUserOfTheKey() {
		JobCloudConnection cloud = connect(ALICE_KEY);
		assertEquals("alice", cloud.getUser());
		assertEquals(Role.USER, cloud.getProjectRole());
		List<Device> devices = cloud.devices().getAvailable();
		assertEquals(5, devices.size());
		assertTrue(devices.stream().anyMatch(d -> d.getOs() == Device.OS.IOS));
	}

	@Test
	void badKeyIsRefusedWith401AndToldToTheListener() {
		CloudException e = assertThrows(CloudException.class, () -> connect("no-such-key").devices().getAvailable());
		assertEquals(401, e.getStatusCode());
		assertEquals(401, ((HttpResponseException) errors.get(0)).getStatusCode());
	}

	@Test
	void unknownDeviceIs404() {
		assertEquals(404, assertThrows(CloudException.class, () -> connect(ALICE_KEY).devices().getDevice(99))
				.getStatusCode());
	}

	@Test
	void openedDeviceIsHeldUntilReleased() {
		JobCloudConnection alice = connect(ALICE_KEY);
		Device device = alice.devices().getDevice(2);
		alice.devices().openForAutomation(device, "ECLIPSE_PLUGIN");
		Device held = alice.devices().getDevice(2);
		assertEquals(Device.Status.IN_USE, held.getStatus());
		assertEquals("alice", held.getCurrentUser());

		BackendException busy = assertThrows(BackendException.class,
				() -> connect(BOB_KEY).devices().openForAutomation(device, "ECLIPSE_PLUGIN"));
		assertTrue(busy.getMessage().contains("cannot lock device for execution."));
		assertEquals(403, assertThrows(CloudException.class, () -> connect(BOB_KEY).devices().releaseDevice(2))
				.getStatusCode());

		assertTrue(alice.devices().releaseDevice(2));
		device.update(alice.devices().getDevice(2));
		assertEquals(Device.Status.CLEANUP, device.getStatus());
		assertEquals(null, device.getCurrentUser());
	}

	@Test
	void uploadedApplicationIsListedAndASecondUploadConflicts() throws Exception {
		File apk = Files.write(data.resolve("Shop-1.2.apk"), new byte[] { 1, 2, 3 }).toFile();
		JobCloudConnection admin = connect(ADMIN_KEY);
		String id = admin.applications().upload(admin.getProjectId(), new ApplicationUpload(apk));
		Application app = admin.applications().get(id);
		assertEquals("1.2", app.getVersion());
		assertTrue(app.canBeUsedByProject(admin.getProjectId()));
		assertTrue(admin.applications().get().stream().anyMatch(a -> a.getId() == app.getId()));

		CloudException again = assertThrows(CloudException.class,
				() -> admin.applications().upload(admin.getProjectId(), new ApplicationUpload(apk)));
		assertEquals(409, ((HttpResponseException) again.getCause()).getStatusCode());

		JobCloudConnection alice = connect(ALICE_KEY);
		assertFalse(alice.currentUser().canUploadDeleteApplications());
		assertEquals(403, assertThrows(CloudException.class,
				() -> alice.applications().upload(alice.getProjectId(), new ApplicationUpload(apk))).getStatusCode());

		admin.applications().delete(app);
		assertEquals(404, assertThrows(CloudException.class, () -> admin.applications().get(id)).getStatusCode());
	}

	@Test
	void liveSessionShowsTheScreenAndRecordsTouchesAndTyping() throws Exception {
		File apk = Files.write(data.resolve("Notes-3.0.apk"), new byte[] { 4 }).toFile();
		JobCloudConnection admin = connect(ADMIN_KEY);
		Application app = admin.applications().get(admin.applications().upload(admin.getProjectId(),
				new ApplicationUpload(apk)));
		Device device = admin.devices().getDevice(1);
		DeviceConnection session = admin.devices().openForAutomation(device, "ECLIPSE_PLUGIN");
		AtomicInteger frames = new AtomicInteger();
		session.connect((response, buf, offset, length) -> frames.incrementAndGet(), 30_000);
		DeviceConnectionManager.getInstance().addConnection(session);
		try {
			assertTrue(session.install(app, false));
			assertTrue(session.launch(app, false, true));
			TestDevelopmentFile test = session.startRecording(null);
			tap(session, 100, 145); // the text field
			session.sendKeyPress('h');
			session.sendKeyPress('i');
			tap(session, 100, 205); // the button
			session.stopRecording();

			List<String> commands = test.getCommandsList().stream().map(RecordedCommand::toString)
					.collect(Collectors.toList());
			assertEquals(3, commands.size(), commands.toString());
			assertTrue(commands.get(1).contains("hi"), commands.toString());
			assertEquals(1, session.dump(60_000).getDefaultDump().createXPathEvaluator()
					.evaluate("//*[@text='Hello, hi']").size());
			assertTrue(frames.get() > 0);
		} finally {
			DeviceConnectionManager.getInstance().stop(new DeviceKey(device), ForkJoinPool.commonPool());
			admin.devices().releaseDevice(1);
		}
	}

	@Test
	void supportDataHoldsTheCloudLogAndTheDeviceLog() throws Exception {
		JobCloudConnection admin = connect(ADMIN_KEY);
		Device device = admin.devices().getDevice(3);
		admin.devices().openForAutomation(device, "ECLIPSE_PLUGIN");
		admin.devices().releaseDevice(3);
		Map<String, ByteArrayOutputStream> files = new TreeMap<>();
		admin.supportData().collect(SupportData.LogsMode.LATEST, device, name -> {
			files.put(name, new ByteArrayOutputStream());
			return files.get(name);
		}, new ProgressMonitorAdapter(SubMonitor.convert(new NullProgressMonitor())));
		assertEquals(List.of("cloud.log", "device_" + device.getUid() + ".json", "device_" + device.getUid() + ".log"),
				List.copyOf(files.keySet()));
		assertTrue(files.get("device_" + device.getUid() + ".log").toString().contains("released by admin"));
	}

	private static void tap(DeviceConnection session, int x, int y) throws Exception {
		session.sendMouseEvent(DeviceConnection.MOUSE_DOWN, x, y, 360, 640);
		session.sendMouseEvent(DeviceConnection.MOUSE_UP, x, y, 360, 640);
	}
}
