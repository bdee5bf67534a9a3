// Stand-in for the cloud client's kinds of session messages, each with its payload type.
package com.torlelin.cloud.v2.screen;

public final class MessageType<T> {

	public static final MessageType<CommandNotification> COMMAND = new MessageType<>("COMMAND", CommandNotification.class);
	public static final MessageType<AppBlockNotification> APP_BLOCK = new MessageType<>("APP_BLOCK", AppBlockNotification.class);
	public static final MessageType<AppInstallNotification> APP_INSTALL = new MessageType<>("APP_INSTALL", AppInstallNotification.class);
	public static final MessageType<DeviceStatusNotification> DEVICE_STATUS = new MessageType<>("DEVICE_STATUS", DeviceStatusNotification.class);

	final String name;
	final Class<T> payload;

	private MessageType(String name, Class<T> payload) {
		this.name = name;
		this.payload = payload;
	}
}
