/*
 * Exercises CloudProvider against the cloud whose URL is in the standin.url system property. It
 * installs an IDEAdapter whose string preferences come from a per-test map. Each test gets the
 * provider through provider(), runs a job or connect(), and checks either the result or the cause
 * of the failure. The adapter in place before the class runs is put back afterwards, and every
 * test ends with a logout so the shared singleton starts each test disconnected.
 */
package com.torlelin.ide.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.cloud.v2.CloudConfigurationException;
import com.torlelin.cloud.v2.CloudException;
import com.torlelin.cloud.v2.pojo.Device;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Connecting to the stand-in cloud (started by the workbench test run) through the plug-in's CloudProvider, as the views and the login tray do. */
@Tag("workbench")
class CloudProviderTest {

	static final String ALICE_KEY = "ak-alice-9b27e0c4d61f3a85";
	/** The stand-in cloud that the workbench test run starts. */
	static final String url = System.getProperty("standin.url");
	/**
	 * Saved by start() and restored by stop(), because setIDEAdapter changes static state that the
	 * rest of the run shares.
	 */
	static IDEAdapter previous;
	final Map<String, String> preferences = new HashMap<>();

	@BeforeAll
	static void start() throws Exception {
		previous = CloudProvider.ideAdapter;
	}

	@AfterAll
	static void stop() {
		CloudProvider.setIDEAdapter(previous);
	}

	@AfterEach
	void logout() {
		CloudProvider.getInstance().logout();
	}

	/**
	 * Installs a fresh adapter before returning the singleton, so its url and access key lookups
	 * are answered from this map. Long preferences always fall back to the given default.
	 */
	CloudProvider provider(String accessKey) {
		preferences.put("cloud.url", url);
		preferences.put("access.key", accessKey);
		CloudProvider.setIDEAdapter(new IDEAdapter() {
			@Override
			public String getPreference(String name, String defaultValue) {
				return preferences.getOrDefault(name, defaultValue);
			}

			@Override
			public long getPreference(String name, long defaultValue) {
				return defaultValue;
			}
		});
		return CloudProvider.getInstance();
	}

	@Test
	void connectsWithUrlAndAccessKeyAndListsDevices() throws Exception {
		CloudProvider provider = provider(ALICE_KEY);
		List<Device> devices = provider.startJob("list", cloud -> {
			return cloud.devices().getAvailable();
		}).get(30, TimeUnit.SECONDS);
		assertEquals(5, devices.size());
		assertTrue(provider.isConnectedNow());
		assertEquals(url, provider.getUrl());
	}

	@Test
	void unauthorizedReplyDropsTheConnection() throws Exception {
		CloudProvider provider = provider("expired-key");
		ExecutionException e = assertThrows(ExecutionException.class,
				() -> provider.startJob("list", cloud -> {
					return cloud.devices().getAvailable();
				}).get(30, TimeUnit.SECONDS));
		// A key the cloud rejects surfaces as a CloudException with status 401, wrapped in the
		// future's ExecutionException. The provider is left disconnected.
		assertEquals(401, ((CloudException) e.getCause()).getStatusCode());
		assertFalse(provider.isConnectedNow());
	}

	@Test
	void connectionWithoutAccessKeyIsNotConfigured() {
		ExecutionException e = assertThrows(ExecutionException.class,
				() -> provider("").connect().get(30, TimeUnit.SECONDS));
		assertInstanceOf(CloudConfigurationException.class, e.getCause());
	}
}
