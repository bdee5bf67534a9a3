/*
 * Holds one process-wide cloud connection and hands it out asynchronously. connect builds or
 * reuses the connection in ref on the common pool, and replaces it when the resolved proxy
 * settings change. logout and a 401 error clear ref, notify listeners on the UI executor and close
 * the old connection in the background. Settings come from the static IDEAdapter, which must be
 * set before any call that reads preferences. startJob chains connect with an Eclipse Job, and
 * checkConnection tests settings without touching ref.
 */
package com.torlelin.ide.cloud;

import com.torlelin.cloud.v2.AccessKeyCloudAuthentication;
import com.torlelin.cloud.v2.Cloud;
import com.torlelin.cloud.v2.CloudAuthentication;
import com.torlelin.cloud.v2.CloudConfigurationException;
import com.torlelin.cloud.v2.CloudErrorListener;
import com.torlelin.cloud.v2.CloudException;
import com.torlelin.cloud.v2.ProxyInformation;
import com.torlelin.stae.STPlugin;
import com.torlelin.stae.core.STCore;
import org.eclipse.core.runtime.ListenerList;
import com.torlelin.stae.ui.UIExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.http.client.HttpResponseException;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.ILock;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.widgets.Display;

public class CloudProvider implements CloudErrorListener {
	private static final CloudProvider instance = new CloudProvider();
	private static final String DEFAULT_URL = "https://cloud.example";
	/**
	 * The current connection, or null when none is open. It is changed by compare-and-set or
	 * getAndSet, so only the one caller that removes a given connection closes it.
	 */
	private final AtomicReference<CloudConnection> ref = new AtomicReference<>();
	private final ListenerList<CloudConnectionListener> cloudConnectionListeners = new ListenerList<>();
	static IDEAdapter ideAdapter = null;
	
	public static void setIDEAdapter(IDEAdapter ideAdapter) {
		CloudProvider.ideAdapter = ideAdapter;
	}

	private CloudProvider() {
	}
	
	public void addCloudConnectionListener(CloudConnectionListener l) {
		cloudConnectionListeners.add(l);
	}
	
	public void removeCloudConnectionListener(CloudConnectionListener l) {
		cloudConnectionListeners.remove(l);
	}

	public static CloudProvider getInstance() {
		return instance;
	}

	/**
	 * Throws CloudConfigurationException when no access key is set, and the URL defaults to
	 * DEFAULT_URL. The proxy is resolved for that URL at creation time, which lets connect detect
	 * a later change.
	 */
	private CloudConnection createConnection(IProxyService proxyService) {
		String url = ideAdapter.getPreference("cloud.url", DEFAULT_URL);
		String accessKey = ideAdapter.getPreference("access.key", null);
		if (accessKey == null || accessKey.isEmpty()) {
			throw new CloudConfigurationException("Cloud connection is not configured");
		}
		CloudAuthentication authentication = new AccessKeyCloudAuthentication(accessKey);

		return new CloudConnection(url, authentication, this, retrieveProxyInfo(proxyService, url), proxyService);
	}

	/**
	 * Prefers the open connection's URL and reads the preference only when no connection is open.
	 */
	public String getUrl() {
		CloudConnection cloud = ref.get();
		if (cloud != null) {
			return cloud.getUrl();
		}
		return ideAdapter.getPreference("cloud.url", DEFAULT_URL);
	}

	public String getAccessKey() {
		return ideAdapter.getPreference("access.key", null);
	}

	public boolean isConnectedNow() {
		if (ref.get() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Unlike isConnectedNow, this tries to connect and waits up to 5 seconds. A timeout, an
	 * interruption, a cancellation or a failed connection, such as one with a missing access key,
	 * all return false.
	 */
	public boolean isConnected() {
		if (ref.get() != null) {
			return true;
		}
		try {
			connect().get(5, TimeUnit.SECONDS);
			return true;
		} catch (TimeoutException | InterruptedException | ExecutionException
				| CancellationException e) {
			return false;
		}
	}

	/**
	 * Serialises connection creation so that two concurrent connect calls don't both create a
	 * connection.
	 */
	private final ILock connectLock = Job.getJobManager().newLock();

	private static final BooleanSupplier runningInUI = () -> Display.getCurrent() != null;

	/**
	 * Resolves to the shared connection, which is created on demand. Any exception from creation
	 * completes the returned future exceptionally.
	 */
	public CompletableFuture<CloudConnection> connect() {
		BackgroundCompletableFuture<CloudConnection> future = new BackgroundCompletableFuture<>(
				ForkJoinPool.commonPool(), runningInUI);
		future.supply(() -> {
			CloudConnection connection = null;
			IProxyService proxyService = STPlugin.getProxyService();
			connection = ref.get();
			if (connection != null) {
				ProxyInformation proxyInformation = retrieveProxyInfo(proxyService, connection.getUrl());
				// A changed proxy makes the open connection stale. Only the caller whose
				// compare-and-set clears ref closes it, and no disconnected event is fired here.
				if (!Objects.equals(proxyInformation, connection.getProxyInformation())) {
					if( ref.compareAndSet(connection, null) ) {
						scheduleClose(connection);
					}
					connection = null;
				}
			}
			if (connection == null) {
				connectLock.acquire();
				try {
					connection = ref.get();
					// This is checked again under the lock because another thread may have created
					// the connection while this one waited. For example, two callers that both saw
					// null create only one connection.
					if (connection == null) {
						connection = createConnection(proxyService);
						ref.set(connection);
						fireConnected();
					}
				} finally {
					connectLock.release();
				}
			}
			return connection;
		});
		return future;
	}
	
	private void fireConnected() {
		for( CloudConnectionListener l : cloudConnectionListeners ) {
			UIExecutor.getInstance().execute(() -> l.cloudConnected());
		}
	}
	
	private void fireDisconnected() {
		for( CloudConnectionListener l : cloudConnectionListeners ) {
			UIExecutor.getInstance().execute(() -> l.cloudDisconnected());
		}
	}

	/**
	 * The Job is created inside thenCompose, once the connection is ready. If connect fails, no
	 * Job is created and the returned future fails too. The job body catches only CloudException,
	 * and the listener maps any other non-OK result to exceptional completion or cancellation.
	 */
	public <T> CompletableFuture<T> startJob(String name,
			Function<JobCloudConnection, T> function) {
		return connect().thenCompose(cloud -> {
			CompletableFuture<T> future = new CompletableFuture<>();
			Job job = Job.create(name, monitor -> {
				try {
					T result = function
							.apply(new JobCloudConnection(cloud, monitor));
					future.complete(result);
				} catch (CloudException e) {
					future.completeExceptionally(e);
				}
				return Status.OK_STATUS;
			});
			job.addJobChangeListener(new JobChangeAdapter() {
				@Override
				public void done(IJobChangeEvent event) {
					IStatus result = event.getResult();
					if (!result.isOK()) {
						if (result.getException() != null) {
							future.completeExceptionally(
									result.getException());
						} else { // canceled
							future.cancel(false);
						}
					}
				}
			});
			job.schedule();
			return future;
		});
	}

	/**
	 * Adapts to the Function form by returning null; the BiConsumer overload below does the same.
	 */
	public CompletableFuture<Void> startJob(String name,
			Consumer<JobCloudConnection> consumer) {
		return startJob(name, connection -> {
			consumer.accept(connection);
			return null;
		});
	}

	public CompletableFuture<Void> startJob(String name,
			BiConsumer<CloudConnection, IProgressMonitor> consumer) {
		return startJob(name, jobConnection ->  {
			consumer.accept(jobConnection.getCloud(), jobConnection.monitor);
			return null;
		});
	}

	/**
	 * Uses a fresh Cloud that try-with-resources closes after operation returns. Checking
	 * candidate settings therefore never replaces or closes the shared connection.
	 */
	public static <T> CompletableFuture<T> checkConnection(String url,
			CloudAuthentication authentication, Function<Cloud, T> operation) {
		return CompletableFuture.supplyAsync(() -> {
			try (Cloud cloud = new Cloud(url, authentication,
					retrieveProxyInfo(STPlugin.getProxyService(), url))) {
				return operation.apply(cloud);
			}
		}, ForkJoinPool.commonPool());
	}

	private static ProxyInformation retrieveProxyInfo(
			IProxyService proxyService, String url) {
		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			return null;
		}
		return retrieveProxyInfo(proxyService, uri);
	}

	/**
	 * A proxy.properties file in the mobile data folder overrides the proxy service, but only when
	 * it names a host. The port defaults to 0, and missing credentials stay null. A file that
	 * can't be read or parsed is logged, and the service is consulted instead. Only the service's
	 * first match counts, and a SOCKS entry yields null.
	 */
	static ProxyInformation retrieveProxyInfo(IProxyService proxyService,
			URI uri) {
		// try to read configuration from file
		File mobileDataFolder = STCore.getMobileDataFolder();
		File conf = new File(mobileDataFolder, "proxy.properties");
		if (conf.exists()) {
			Properties props = new Properties();
			try (InputStream input = new FileInputStream(conf)) {
				props.load(input);
				String host = props.getProperty("host");
				if (host != null) {
					return new ProxyInformation(host,
							Integer.parseInt(props.getProperty("port", "0")),
							props.getProperty("username"),
							props.getProperty("password"));
				}
			} catch (Exception e) {
				STPlugin.log("could not read proxy conf", e);
			}
		}
		if (proxyService != null) {
			IProxyData[] datas = proxyService.select(uri);
			if (datas.length != 0) {
				IProxyData data = datas[0];
				if ("SOCKS".equals(data.getType())) {
					return null;
				}
				return new ProxyInformation(data.getHost(), data.getPort(),
						data.getUserId(), data.getPassword());
			}
		}
		return null;
	}

	/**
	 * getAndSet means only the call that actually removes a connection fires the disconnected
	 * event and closes it; later calls do nothing.
	 */
	public void logout() {
		Cloud oldCloud = ref.getAndSet(null);
		if (oldCloud != null) {
			fireDisconnected();
			scheduleClose(oldCloud);
		}
	}

	/**
	 * Closing runs on the common pool so the caller does not wait for close. Any failure is only
	 * logged.
	 */
	private void scheduleClose(Cloud cloud) {
		ForkJoinPool.commonPool().execute(() -> {
			try {
				cloud.close();
			} catch (Exception e) {
				STPlugin.logWarning("Error closing cloud connection", e);
			}
		});
	}

	@Override
	public void errorOccurred(Cloud cloud, Exception ex) {
		STPlugin.logNetworkError(ex);

		// Only an HTTP 401 reported for a CloudConnection that is still the current one clears
		// ref. Every other error is only logged.
		if (ex instanceof HttpResponseException) {
			if (((HttpResponseException) ex).getStatusCode() == 401) {
				// unauthorized
				if (cloud instanceof CloudConnection) {
					if (ref.compareAndSet((CloudConnection) cloud, null)) {
						// connection is now expired
						fireDisconnected();
						scheduleClose(cloud);
					}
				}
			}
		}
	}
}
