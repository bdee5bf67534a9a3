// Stand-in for the cloud client's message that the device refused to start a blocked application.
package com.torlelin.cloud.v2.screen;

public class AppBlockNotification {
}
