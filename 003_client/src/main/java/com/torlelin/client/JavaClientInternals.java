/*
 * Sends XML-RPC calls named "agent.<method>" to http(s)://host:port<prefix>/xmlrpc. When a client
 * ID is set, it is put in front of every argument list. The constructor builds the transport: a
 * proxy from system properties for non-local hosts, keep-alive sockets, and JVM-wide certificate
 * checks when secured. For session clients that are not of the "JavaPing" type, it also starts a
 * daemon Monitor that pings about once a second. All calls go through the synchronized
 * executeInternally. It maps transport errors and false statuses to InternalException, runs
 * listener-driven recovery when the server reports a matched XPath, and records the last non-ping
 * result. The Monitor's stop flag decides whether later calls still reach the server.
 */
package com.torlelin.client;

import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSun15HttpTransport;
import org.apache.xmlrpc.client.XmlRpcSun15HttpTransportFactory;

final class JavaClientInternals {

	// next id handed out to a WrapperSSLSocketFactory
	static int id;

	static {
		// Switches off the JDK HttpURLConnection behaviour of resending a POST once when the
		// connection drops, so a single XML-RPC command is never sent twice by the transport
		// layer.
		System.setProperty("sun.net.http.retryPost", "false");
		// The first WrapperSSLSocketFactory created takes id 1.
		id = 1;
	}

	private ILogger logger;
	/**
	 * Read only once, by the constructor, to build the default logger.
	 */
	private Level loggerLevel = Level.INFO;

	/**
	 * When true, any result with status false throws. waitForDevice clears it while polling and
	 * restores it afterwards.
	 */
	boolean throwExceptionOnFailed = true;
	/**
	 * Map results of non-ping calls are stored through keepLastResultIfNecessary. A plain String
	 * result is wrapped under "text" and stored directly, whatever the method.
	 */
	Map<String, Object> lastResult = null;
	private String host;
	/**
	 * Keyed by "type:xpath", the same string the server returns in "xpathFound" and that
	 * doRecovery splits at its first colon.
	 */
	private HashMap<String, MobileListener> listeners = new HashMap<String, MobileListener>();
	private XmlRpcClient client;
	/**
	 * Stays null when session IDs are off. addSessionID then passes arguments unchanged, and the
	 * released-client check in executeInternally never applies.
	 */
	private String clientID = null;
	/**
	 * A weak reference, so holding this object does not keep the master alive. getClientID
	 * dereferences it while the constructor's caller still holds the master.
	 */
	private WeakReference<JavaClientBase> master;
	private Monitor monitorThread = null;

	/**
	 * No session ID and an empty prefix; when useSessionID is true, a random UUID fills the
	 * session part.
	 */
	JavaClientInternals(String host, int port, boolean secured, boolean useSessionID, JavaClientBase master) {
		this(host, port, secured, useSessionID, (String) null, "", master);
	}

	/**
	 * Always uses a session ID; a null or empty sessionID is replaced by a random UUID.
	 */
	JavaClientInternals(String host, int port, boolean secured, String sessionID, String urlPathPrefix, JavaClientBase master) {
		this(host, port, secured, true, sessionID, urlPathPrefix, master);
	}

	JavaClientInternals(String host, int port, boolean secured, boolean useSessionID, String sessionID, String urlPathPrefix, JavaClientBase master) {
		logger = Utils.initDefaultLogger(loggerLevel);
		this.master = new WeakReference<JavaClientBase>(master);
		init(host, port, secured, urlPathPrefix);
		// Created even without a session ID and then never started. Its stop flag starts false, so
		// isRunning still reports true and calls are not blocked.
		monitorThread = new Monitor(master);
		if (useSessionID) {
			this.clientID = getClientID(sessionID);
			// Ping-type clients never start the background monitor, even with a session ID.
			if (!master.getClientType().equals("JavaPing")) {
				monitorThread.start();
				try {
					// Gives the monitor a moment to send its first ping before the constructor
					// returns; an interrupt only shortens the wait.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					logger.log(Level.DEBUG, "Interrupted waiting for first ping", e);
				}
			}
		}
	}

	/**
	 * Logger failures are caught so that a faulty ILogger never breaks an RPC call. With a null
	 * logger nothing is written.
	 */
	void log(Level level, String message, Throwable t) {
		if (logger != null) {
			try {
				logger.log(level, message, t);
			} catch (Throwable throwable) {
				// Do not fail because of logger, just dump out the message and exception to console
				System.err.println("Failed to log message: " + message);
				throwable.printStackTrace(System.err);
			}
		}
	}

	/**
	 * Example: type "JavaPing", version "20.11" and session "abc" give
	 * "clientID:JavaPing:version=20.11:abc". With no session, a UUID takes the place of "abc".
	 */
	private String getClientID(String clientID) {
		if (clientID == null || clientID.isEmpty()) {
			clientID = UUID.randomUUID().toString();
		}
		return "clientID:" + master.get().getClientType() + ":version=" + master.get().getVersion() + ":" + clientID;
	}

	public String getClientID() {
		return clientID;
	}

	private void init(String host, int port, boolean secured, String urlPathPrefix) {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		this.host = host;
		try {
			String scheme = secured ? "https" : "http";
			urlPathPrefix = Utils.fixUrlPathPrefix(urlPathPrefix);
			config.setServerURL(new URL(scheme + "://" + host + ":" + port + urlPathPrefix + "/xmlrpc"));
		} catch (MalformedURLException e) {
			// A malformed host or prefix makes the constructor throw an unchecked exception.
			throw new RuntimeException(e);
		}
		if (secured) {
			// Sets process-wide HttpsURLConnection defaults, so every other HTTPS connection
			// relying on those defaults is affected too.
			useDefaultCertificateChecks();
		}

		// Both come from system properties. When unset, the library's default timeouts stay in
		// place.
		Integer connTimeout = Integer.getInteger("xmlrpc.connTimeout");
		Integer replyTimeout = Integer.getInteger("xmlrpc.replyTimeout");
		if (connTimeout != null)
			config.setConnectionTimeout(connTimeout);
		if (replyTimeout != null)
			config.setReplyTimeout(replyTimeout);

		client = new XmlRpcClient();
		configureClient(client);

		client.setConfig(config);
	}

	private Proxy getProxy() {
		final String proxyHost = System.getProperty("http.proxyHost");
		// 8080 is used when http.proxyPort is unset or not a number.
		int proxyPort = 8080;

		try {
			String property = System.getProperty("http.proxyPort");
			if (property != null) {
				proxyPort = Integer.parseInt(property);
			}
		} catch (Exception e) {
			// ignore
		}

		final String proxyUser = System.getProperty("http.proxyUser");
		final String proxyCred = System.getProperty("http.proxyPassword");

		// An unset or blank proxy host returns null, and the transport connects directly.
		if (proxyHost != null && !proxyHost.trim().isEmpty()) {
			if (proxyUser != null) {
				// The JDK disables Basic authentication for HTTPS tunnelling through a proxy by
				// default; clearing this list re-enables it. The Authenticator is installed for
				// the whole JVM.
				System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
				Authenticator.setDefault(new Authenticator() {
					@Override
					public PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(proxyUser, proxyCred.toCharArray());
					}
				});
			}
			return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
		}
		return null;
	}

	private void configureClient(XmlRpcClient client) {
		XmlRpcSun15HttpTransportFactory transportFactory = new XmlRpcSun15HttpTransportFactory(client);

		// Loopback names bypass the proxy entirely.
		if (!host.equalsIgnoreCase("localhost") && !host.equals("127.0.0.1")) {
			Proxy proxy = getProxy();
			if (proxy != null) {
				transportFactory.setProxy(proxy);
			}
		}

		XmlRpcSun15HttpTransport transport = (XmlRpcSun15HttpTransport) transportFactory.getTransport();
		final SSLSocketFactory sslSocketFactory = transport.getSSLSocketFactory();
		// The wrapper delegates everything to the transport's own factory and only adds keep-alive
		// to the sockets it returns.
		transport.setSSLSocketFactory(new WrapperSSLSocketFactory(sslSocketFactory));

		client.setTransportFactory(transportFactory);
	}

	private void useDefaultCertificateChecks() {
		HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();
		SSLSocketFactory sslSocketFactory = null;
		try {
			sslSocketFactory = SSLContext.getDefault().getSocketFactory();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
	}

	/**
	 * Example: params [a, b] with ID c give [c, a, b]. A null ID returns the same array untouched.
	 */
	private Object[] addSessionID(Object[] params, Object sessionID) {
		if (sessionID == null)
			return params;
		Object[] newparams = new Object[params.length + 1];
		newparams[0] = sessionID;
		for (int i = 0; i < params.length; i++) {
			newparams[i + 1] = params[i];
		}
		return newparams;
	}

	/**
	 * Synchronized, so monitor pings and caller commands never run concurrently on this client. It
	 * returns null after release or for result types other than Map or String.
	 */
	@SuppressWarnings("unchecked")
	synchronized Map<String, Object> executeInternally(String methodName, Object... args) {
		Object o = null;
		Map<String, Object> resultMap;
		// no need to execute when stop
		if (!monitorThread.isRunning() && clientID != null) {
			// For a released client with an ID, pings return null silently, while other methods
			// log a warning; neither reaches the server.
			if (!"pingServer".equalsIgnoreCase(methodName)) {
				log(Level.WARN, "The client has already been released. Please create a new client", null);
			}
			return null;
		}
		try {
			o = executeXmlRpcCommand(methodName, args);
		} catch (XmlRpcException e) {
			// The cause decides the error type: ConnectException becomes INTERNAL_ERROR, and any
			// other failure becomes USER_INPUT_ERROR.
			Throwable t = e.getCause() == null ? e : e.getCause();
			if (t instanceof ConnectException) {
				log(Level.ERROR, "Connectivity Exception", null);
				throw new InternalException(e, "Connectivity Exception, verify studio is open and the right port is been used", "INTERNAL_ERROR");
			} else {
				log(Level.ERROR, "XML-RPC execution exception - " + t.getMessage(), null);
				throw new InternalException(e, "XML-RPC execution exception, " + t.getMessage(), "USER_INPUT_ERROR");
			}
		}

		// The server can return an Exception object as the result value; it is rethrown unchecked
		// with the method name as message.
		if (o instanceof Exception) {
			log(Level.ERROR, "XML-RPC execution caused an Exception", (Exception) o);
			throw new RuntimeException(methodName, (Exception) o);
		}

		if (o instanceof Map) {
			resultMap = (Map<String, Object>) o;

			Object typeXpathObj = resultMap.get("xpathFound");

			// A non-null "xpathFound" means a registered listener's XPath matched. doRecovery may
			// replace the map with the result of re-running the same call.
			if (typeXpathObj != null) {
				// go for recovery
				resultMap = doRecovery(resultMap, methodName, args);
			}

			Object logLine = resultMap.get("logLine");
			if (logLine instanceof String && !((String) logLine).isEmpty()) {
				log(Level.INFO, (String) logLine, null);
			}

			// With throwExceptionOnFailed false and no "throwException" flag, a false status falls
			// through and the map is returned. "clientReleased" is only checked when status is not
			// false.
			if (Boolean.FALSE.equals(resultMap.get("status"))) {
				if (throwExceptionOnFailed || Boolean.TRUE.equals(resultMap.get("throwException"))) {
					log(Level.WARN, "Status: false", null);
					keepLastResultIfNecessary(resultMap, methodName);
					throw new InternalException(null, "Exception caught while executing " + methodName + ": " + (String) resultMap.get("errorMessage"),
							(String) resultMap.get("cause"));
				}
			} else if (resultMap.containsKey("clientReleased") && Boolean.TRUE.equals(resultMap.get("clientReleased"))) {
				log(Level.DEBUG, "Client with clientId '" + clientID + "' released by command", null);
				// Stopping the monitor makes every later call on this client return null without
				// contacting the server.
				monitorThread.release();
			}

			Object text = resultMap.get("text");
			// The text of getRemoteFile results is never logged.
			if (text instanceof String && !((String) text).isEmpty() && !"getRemoteFile".equals(methodName)) {
				log(Level.INFO, (String) text, null);
			}
			keepLastResultIfNecessary(resultMap, methodName);
			return resultMap;
		} else if (o instanceof String) {
			lastResult = new HashMap<String, Object>();
			lastResult.put("text", o);
			return lastResult;
		}
		return null;
	}

	private int getMaxRecoveryAttempts(Object fromMap) {
		// Example: a missing or non-positive value with 3 listeners gives 6 attempts.
		if (fromMap instanceof Integer && ((Integer) fromMap) > 0) {
			return (Integer) fromMap;
		}
		// if we don't know the amount of recovery steps just multiply the listeners by 2
		return listeners.size() * 2;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> doRecovery(Map<String, Object> lastMap, String methodName, Object... args) {
		int recoveryAttempts = getMaxRecoveryAttempts(lastMap.get("maxRecoveryAttempts"));
		// Trace with 2 attempts: the first check sees 2 and calls continueExe(true), the second
		// sees 1 and calls continueExe(false), and the third sees 0 and exits.
		while (lastMap.get("xpathFound") != null && recoveryAttempts-- > 0) {
			String typeXpath = lastMap.get("xpathFound").toString();
			MobileListener listener = listeners.get(typeXpath);
			if (listener == null) {
				log(Level.ERROR, "XPath event was triggered: " + typeXpath + ", listener wasn't found", null);
				// The map is left unchanged, so the same unmatched key is looked up again until
				// the attempts run out.
				continue;
			}
			int delimiterIndex = typeXpath.indexOf(':');
			// Keys without a colon never reach the listener and only use up an attempt.
			if (delimiterIndex >= 0) {
				try {
					log(Level.ERROR, "Start recovery process for: " + typeXpath, null);
					// Example: "xpath:a:b" reaches the listener as "xpath" and "a:b".
					boolean continueExe = listener.recover(typeXpath.substring(0, delimiterIndex), typeXpath.substring(delimiterIndex + 1));
					if (continueExe) {
						lastMap = continueExe(recoveryAttempts > 0, methodName, args);
					} else {
						throw new InternalException(null, "Recovery " + typeXpath + " stop by user", "STOP_BY_USER");
					}
				} catch (Exception ee) {
					keepLastResultIfNecessary(lastMap, methodName);
					if (ee instanceof InternalException && "STOP_BY_USER".equals(((InternalException) ee).getErrorType())) {
						throw (InternalException) ee;
					}
					throw new InternalException(ee, "Recovery " + typeXpath + " failed", "ELEMENT_IDENTIFICATION");
				}
			}
		}
		// Reached only when the loop ends without an exception, whether or not "xpathFound" is
		// still set.
		disableRecovery();
		return lastMap;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> continueExe(boolean withListeners, String methodName, Object... args) {
		// Recovery mode is switched off on the server before every retry except the last.
		if (withListeners) {
			disableRecovery();
		}
		Object o;
		try {
			o = executeXmlRpcCommand(methodName, args);
		} catch (XmlRpcException e) {
			log(Level.ERROR, "", e);
			throw new InternalException(e, "Connectivity Exception, verify studio is open and the right port is been used", "INTERNAL_ERROR");
		}
		if (o instanceof Exception) {
			throw new RuntimeException(methodName, (Exception) o);
		}
		if (o instanceof Map) {
			return (Map<String, Object>) o;
		}
		return null;
	}

	private void disableRecovery() {
		try {
			// Sent directly through the client, so it skips the debug logging of
			// executeXmlRpcCommand. A failure is only logged.
			client.execute("agent.disableRecovery", addSessionID(new Object[0], clientID));
		} catch (XmlRpcException e) {
			log(Level.ERROR, "Failed to disable recovery mode. Mobile Listeners will be ignored.", e);
		}
	}

	private Object executeXmlRpcCommand(String methodName, Object... args) throws XmlRpcException {
		// The arguments are joined for the debug log only; ("q", 5) becomes "q, 5, ".
		StringBuffer buf = new StringBuffer();
		if (args != null) {
			for (Object arg : args) {
				buf.append(arg);
				buf.append(", ");
			}
		}
		log(Level.DEBUG, getCurrentTime() + ":" + clientID + " Method: " + methodName + " args: " + buf.toString(), null);
		Object o = client.execute("agent." + methodName, addSessionID(args, clientID));
		log(Level.DEBUG, getCurrentTime() + ":" + clientID + " Method: " + methodName + " Result: " + o, null);
		return o;
	}

	private String getCurrentTime() {
		// Minutes, seconds and milliseconds, with no hour or date, for example 05:07:123.
		DateFormat df = new SimpleDateFormat("mm:ss:SS");
		Calendar calobj = Calendar.getInstance();
		return df.format(calobj.getTime());
	}

	private void keepLastResultIfNecessary(Map<String, Object> result, String methodName) {
		// A case-insensitive substring match, so any method name containing "pingserver" is left
		// out.
		if (!methodName.toLowerCase().contains("pingserver")) {
			lastResult = result;
		}
	}

	void pingServer() throws InternalException {
		try {
			// Any failure, including a false status, is rewrapped as INTERNAL_ERROR. A null return
			// from a released client is not treated as a failure.
			executeInternally("pingServer");
		} catch (Exception e) {
			throw new InternalException(e, "Connectivity Exception, verify Execution Agent is running and the right port is been used", "INTERNAL_ERROR");
		}
	}

	/**
	 * The server is updated first; if that call throws, the local map is left unchanged. A null
	 * listener unregisters the pair.
	 */
	void addMobileListener(String type, String xpath, MobileListener listener) {
		if (listener != null) {
			executeInternally("addXPathListener", type, xpath);
			listeners.put(type + ":" + xpath, listener);
		} else {
			executeInternally("removeXPathListener", type + ":" + xpath);
			listeners.remove(type + ":" + xpath);
		}
	}

	@SuppressWarnings("unchecked")
	protected String waitForDevice(String query, int timeout) {
		long startTime = System.currentTimeMillis();
		boolean oldThrowExceptionOnFailed = this.throwExceptionOnFailed;
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			this.throwExceptionOnFailed = false;
			while (System.currentTimeMillis() - startTime < timeout) {
				try {
					// After a swallowed failure, map still holds the previous iteration's result,
					// or the initial empty map, for the checks below.
					map = executeInternally("lockDevice", query);
				} catch (Exception e) {
					log(Level.WARN, "Could not lock the device", e);
					if (oldThrowExceptionOnFailed && e instanceof InternalException)
						throw e;
				}
				// A null map from a released client throws NullPointerException here. The outer
				// catch swallows it, so the method returns null.
				if (map.containsKey("status") && (Boolean) map.get("status")) {
					report("wait For " + query, true);
					return (String) (map.get("name"));
				}
				if (map.containsKey("validXPath") && !(Boolean) map.get("validXPath")) {
					log(Level.ERROR, "XPath is Invalid: " + query, null);
					report("waitForDevice - XPath is invalid", false);
					throw new InternalException(null, "XPath is invalid", "USER_INPUT_ERROR");
				}
				if (map.containsKey("license") && !(Boolean) map.get("license")) {
					log(Level.ERROR, "License is not supported on this agent", null);
					report("waitForDevice - License is not supported on this agent", false);
					throw new InternalException(null, "License is not supported on this agent", "OPERATION_FAILURE");
				}

				try {
					Thread.sleep(2500);
				} catch (InterruptedException e) {
					// Restores the interrupt flag before converting the interrupt to STOP_BY_USER.
					Thread.currentThread().interrupt();
					throw new InternalException(e, e.getMessage(), "STOP_BY_USER");
				}
			}
			report("waitForDevice - Timeout", false);
			throw new InternalException(null, "Timeout wait for device", "OPERATION_FAILURE");
		} catch (Exception e) {
			// Other exceptions, and every exception when the saved flag was false, are swallowed,
			// and null is returned.
			if (oldThrowExceptionOnFailed && e instanceof InternalException)
				throw (InternalException) e;
		} finally {
			if (map != null && !map.isEmpty()) {
				// The final poll result is stored as lastResult under the method name
				// "waitForDevice".
				keepLastResultIfNecessary(map, "waitForDevice");
			}
			// Restored in finally, so the temporary false never outlives this call.
			this.throwExceptionOnFailed = oldThrowExceptionOnFailed;
		}
		return null;
	}

	private void report(String message, boolean status) {
		// Goes through executeInternally. Inside waitForDevice the flag is false, so a failed
		// report does not throw there.
		executeInternally("report", message, status);
	}

	private class Monitor extends Thread {
		WeakReference<JavaClientBase> ref;
		private AtomicBoolean stop = new AtomicBoolean(false);

		Monitor(JavaClientBase master) {
			super("Client monitor");
			this.setDaemon(true);
			stop.set(false);
			ref = new WeakReference<JavaClientBase>(master);
		}

		@Override
		public void run() {
			JavaClientBase client = null;
			int pingLogCount = 0;
			int pingRetryCount = 0;
			// Ends when the master has been collected or the stop flag is set.
			while ((client = ref.get()) != null && !stop.get()) {
				try {
					pingServer();
					pingRetryCount = 0;
					if (++pingLogCount > 10) {
						log(Level.DEBUG, "Client with clientId '" + clientID + "' ping the server", null);
						pingLogCount = 0;
					}
				}
				// ping failed; after more than 3 failures in a row stop the monitor
				catch (InternalException e) {
					// The fourth consecutive failure stops the monitor; any successful ping resets
					// the count.
					if (++pingRetryCount > 3) {
						stop.set(true);
						log(Level.DEBUG, "Client with clientId '" + clientID + "' throw exception on ping, stop the ping monitor", e);
					}
					log(Level.DEBUG, "Client with clientId '" + clientID + "' throw exception on ping, retry count is " + pingRetryCount, e);
				}
				client = null; // Drop the strong reference so the master can be collected
				try {
					TimeUnit.SECONDS.sleep(1);
				} catch (InterruptedException e) {
					// do nothing
				}
				// Requests a collection each cycle; once the master is gone, ref.get() returns
				// null and the loop ends.
				java.lang.Runtime.getRuntime().gc();

			}
			log(Level.DEBUG, "Client with clientId '" + clientID + "' stop the ping monitor", null);
			// Set after the loop whatever ended it, so isRunning reports false and later calls
			// return null.
			stop.set(true);

		}

		public void release() {
			stop.set(true);
		}

		public boolean isRunning() {
			return !stop.get();
		}
	}

	public ILogger getLogger() {
		return logger;
	}

	public void setLogger(ILogger logger) {
		this.logger = logger;
	}

	/**
	 * Only changes the stored level; a logger that already exists is not rebuilt.
	 */
	@Deprecated
	public void setLevel(Level level) {
		this.loggerLevel = level;
	}

	private static class WrapperSSLSocketFactory extends SSLSocketFactory {
		SSLSocketFactory delegate;
		/**
		 * Each wrapper takes the next value of the static counter.
		 */
		int id = JavaClientInternals.id++;

		public WrapperSSLSocketFactory(SSLSocketFactory delegate) {
			this.delegate = delegate;
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return delegate.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return delegate.getSupportedCipherSuites();
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			return wrap(delegate.createSocket(socket, host, port, autoClose));
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
			return wrap(delegate.createSocket(host, port));
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
			return wrap(delegate.createSocket(host, port, localAddress, localPort));
		}

		@Override
		public Socket createSocket(InetAddress inetAddress, int port) throws IOException {
			return wrap(delegate.createSocket(inetAddress, port));
		}

		@Override
		public Socket createSocket(InetAddress inetAddress, int port, InetAddress localAddress, int localPort) throws IOException {
			return wrap(delegate.createSocket(inetAddress, port, localAddress, localPort));
		}

		private Socket wrap(Socket socket) throws SocketException {
			// Keep-alive is turned on for every socket the wrapper hands out; the socket is
			// otherwise returned as is.
			socket.setKeepAlive(true);
			return socket;
		}
	}

}
