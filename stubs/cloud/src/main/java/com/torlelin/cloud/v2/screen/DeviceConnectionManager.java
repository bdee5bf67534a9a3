// Stand-in for the cloud client's registry of open device sessions.
package com.torlelin.cloud.v2.screen;

import com.torlelin.cloud.v2.pojo.Device;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

/** The open sessions, one per device; tells its listeners when one is added or removed. */
public class DeviceConnectionManager {

	private static final DeviceConnectionManager INSTANCE = new DeviceConnectionManager();

	private final ConcurrentMap<DeviceKey, DeviceConnection> connections = new ConcurrentHashMap<>();
	private final List<DeviceConnectionListener> listeners = new CopyOnWriteArrayList<>();

	public static DeviceConnectionManager getInstance() {
		return INSTANCE;
	}

	/** The session to the device, or null. */
	public DeviceConnection getConnection(Device device) {
		return device == null ? null : connections.get(new DeviceKey(device));
	}

	/** Adds a session; one to the same device before it is closed. */
	public void addConnection(DeviceConnection connection) {
		DeviceConnection old = connections.put(connection.getDeviceKey(), connection);
		if (old != null && old != connection) {
			old.close();
		}
		for (DeviceConnectionListener l : listeners) {
			l.deviceConnectionAdded(connection.getDeviceKey());
		}
	}

	/** Removes the session to the device and closes it on the executor. */
	public void stop(DeviceKey key, Executor executor) {
		DeviceConnection connection = connections.remove(key);
		if (connection != null) {
			executor.execute(connection::close);
			for (DeviceConnectionListener l : listeners) {
				l.deviceConnectionRemoved(key);
			}
		}
	}

	public void closeAll() {
		for (DeviceKey key : connections.keySet()) {
			stop(key, Runnable::run);
		}
	}

	public void addListener(DeviceConnectionListener listener) {
		listeners.add(listener);
	}

	public void removeListener(DeviceConnectionListener listener) {
		listeners.remove(listener);
	}

	public Stream<DeviceConnection> getConnections() {
		return connections.values().stream();
	}
}
