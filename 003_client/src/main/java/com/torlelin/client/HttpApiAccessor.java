/*
 * Sends HTTP requests to one API endpoint and authenticates them either with HTTP Basic
 * credentials or with a bearer access key. Requests go through the JVM's http.proxy* system
 * properties unless the endpoint host is localhost or 127.0.0.1. Each runApiAccess call builds and
 * closes its own client, but every client shares one cookie store and one HttpClientContext, so
 * cookies and cached auth state carry over between calls while connections do not.
 */
package com.torlelin.client;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

public class HttpApiAccessor {
	
	private URI uri;
	private String user;
	private String pass;
	private String accessKey;
	private boolean dontUseProxy = false;
	/**
	 * Given to every client built by createHttpClient, which is how cookies outlive each per-call
	 * client.
	 */
	private final CookieStore cookieStore = new BasicCookieStore();

	/**
	 * 60 * 5 * 1000 = 300000 ms, five minutes, used for the connect, socket and pool-lease
	 * timeouts alike.
	 */
	private static final int DEFAULT_TIMEOUT = 60 * 5 * 1000;
	/**
	 * Redirects are disabled, so a 3xx response reaches the caller unchanged.
	 */
	private static final RequestConfig DEFAULT_REQUEST_CONFIG = RequestConfig.custom().setRedirectsEnabled(false)
			.setSocketTimeout(DEFAULT_TIMEOUT).setConnectTimeout(DEFAULT_TIMEOUT)
			.setConnectionRequestTimeout(DEFAULT_TIMEOUT).build();

	/**
	 * Filled with credentials lazily by getHttpClientContext and reused by every request.
	 */
	private HttpClientContext context = HttpClientContext.create();

	public HttpApiAccessor(URI uri, String user, String pass) {
		this.uri = uri;
		this.user = user;
		this.pass = pass;
		accessKey = null;
		initUseProxy();
	}

	public HttpApiAccessor(URI uri, String accessKey) {
		this.uri = uri;
		user = null;
		pass = null;
		this.accessKey = accessKey;
		initUseProxy();
	}

	private void initUseProxy() {
		String host = uri.getHost();
		// Only these exact strings match ("localhost" in any case), so any other loopback form
		// still uses the proxy.
		if ("localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host)) {
			dontUseProxy = true;
		}
	}

	private CloseableHttpClient createHttpClient() {
		HttpClientBuilder clientBuilder = null;
		try {
			SSLContext sslContext = SSLContext.getDefault();

			clientBuilder = HttpClients.custom().setDefaultCookieStore(cookieStore)
					.setKeepAliveStrategy(DefaultConnectionKeepAliveStrategy.INSTANCE)
					.setDefaultRequestConfig(DEFAULT_REQUEST_CONFIG).setSSLContext(sslContext)
					.setSSLHostnameVerifier(new DefaultHostnameVerifier());
		} catch (GeneralSecurityException e) {
			// SSLContext.getDefault failing is wrapped here, and because this throws, the null
			// builder is never built.
			throw new InternalException(e,
					"SSL connection to cloud server failed, " + e.getClass().getName(), "INTERNAL_ERROR");
		}

		return clientBuilder.build();
	}
	
	private void configureRequest(HttpRequestBase request) {
		String proxyHost = System.getProperty("http.proxyHost");
		// Falls back to 8080 when http.proxyPort is absent or not a number, e.g. "abc" fails to
		// parse and 8080 is kept.
		int proxyPort = 8080;
		try {
			String property = System.getProperty("http.proxyPort");
			if (property != null) {
				proxyPort = Integer.parseInt(property);
			}
		} catch (Exception e) {
			// Ignore
		}
		
		// Connect using proxy if needed.
		if (!dontUseProxy && proxyHost != null && !proxyHost.trim().isEmpty()) {
			HttpHost proxy = new HttpHost(proxyHost, proxyPort);
			// Copying the defaults keeps the timeouts and the no-redirect rule, which a fresh
			// config set on the request would drop.
			RequestConfig config = RequestConfig.copy(DEFAULT_REQUEST_CONFIG).setProxy(proxy).build();
			request.setConfig(config);
		}
	}

	private HttpClientContext getHttpClientContext() {
		// The client stores its auth scheme registry into the context during execute, so this
		// setup runs only until the first request has been sent.
		if (context.getAuthSchemeRegistry() == null) {
			AuthCache authCache = new BasicAuthCache();
			CredentialsProvider credsProvider = new BasicCredentialsProvider();

			if (user != null) {
				HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
				credsProvider.setCredentials(new AuthScope(targetHost),
						new UsernamePasswordCredentials(user, pass));
				// Putting a Basic scheme in the auth cache sends the credentials on the first
				// request instead of waiting for a 401 challenge.
				authCache.put(targetHost, new BasicScheme());
				context.setCredentialsProvider(credsProvider);
				context.setAuthCache(authCache);
			}
			
			// Proxy credentials go into the same provider; when there is no API user, the provider
			// only reaches the context if a proxy user is set.
			configureProxySettings(context, credsProvider);
		}

		return context;
	}

	private void configureProxySettings(HttpClientContext context, CredentialsProvider credsProvider) {
		String proxyHost = System.getProperty("http.proxyHost");
		int proxyPort = 8080;
		try {
			String property = System.getProperty("http.proxyPort");
			if (property != null) {
				proxyPort = Integer.parseInt(property);
			}
		} catch (Exception e) {
			// Ignore
		}

		String proxyUser = System.getProperty("http.proxyUser");
		String proxyCred = System.getProperty("http.proxyPassword");

		// Connect using proxy if needed.
		if (!dontUseProxy && proxyHost != null && !proxyHost.trim().isEmpty()) {
			HttpHost proxy = new HttpHost(proxyHost, proxyPort);
			
			if (proxyUser != null) {
				// The user name is trimmed but the password is passed as is, and it may be null.
				UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(proxyUser.trim(),
						proxyCred);
				credsProvider.setCredentials(new AuthScope(proxy), credentials);
				context.setCredentialsProvider(credsProvider);
			}
		}
	}

	public String runApiAccess(HttpRequestBase request) throws IOException {
		CloseableHttpClient client = createHttpClient();
		try {
			if (accessKey != null) {
				request.setHeader("Authorization", "Bearer " + accessKey);
			}
			
			configureRequest(request);
			HttpResponse response = client.execute(request, getHttpClientContext());
			HttpEntity entity = response.getEntity();
			// The body is read before the finally block closes the client; a response without an
			// entity yields an empty string.
			return entity == null ? "" : IOUtils.toString(entity.getContent());
		} finally {
			IOUtils.closeQuietly(client);
		}
	}
	
	public void runApiAccess(HttpRequestBase request, ResponseHandler responseHandler) throws IOException {
		CloseableHttpClient client = createHttpClient();
		try {
			if (accessKey != null) {
				request.setHeader("Authorization", "Bearer " + accessKey);
			}
			
			configureRequest(request);
			HttpResponse response = client.execute(request, getHttpClientContext());
			// The handler must finish reading the response inside handle, because the client is
			// closed right after it returns.
			responseHandler.handle(response);
		} finally {
			IOUtils.closeQuietly(client);
		}
	}
	
	public interface ResponseHandler {
		public void handle(HttpResponse response) throws IOException;
	}
}
