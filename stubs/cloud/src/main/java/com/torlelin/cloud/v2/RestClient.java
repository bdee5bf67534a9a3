// Stand-in for the cloud client's HTTP layer: JSON requests to the cloud, authenticated, through a proxy if set.
package com.torlelin.cloud.v2;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * JSON over HTTP to the cloud's /api/v1. A failed request is told to the error sink (an HttpResponseException with
 * the status, or the I/O error) and thrown as a BackendException (the cloud's refusal, with its status and message)
 * or a CloudException (no reply).
 */
public final class RestClient implements AutoCloseable {

	public static final Gson GSON = new Gson();

	private final String url;
	private final CloudAuthentication authentication;
	private final ProxyInformation proxy;
	private final int timeoutSeconds;
	private final BiConsumer<RestClient, Exception> errorSink;
	private final CloseableHttpClient http;

	RestClient(String url, CloudAuthentication authentication, ProxyInformation proxy, int timeoutSeconds,
			BiConsumer<RestClient, Exception> errorSink) {
		this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		this.authentication = authentication;
		this.proxy = proxy;
		this.timeoutSeconds = timeoutSeconds;
		this.errorSink = errorSink;
		int ms = timeoutSeconds * 1000;
		HttpClientBuilder builder = HttpClientBuilder.create().setDefaultRequestConfig(
				RequestConfig.custom().setConnectTimeout(ms).setSocketTimeout(ms).build());
		if (proxy != null) {
			builder.setProxy(new HttpHost(proxy.host, proxy.port));
			if (proxy.user != null) {
				BasicCredentialsProvider credentials = new BasicCredentialsProvider();
				credentials.setCredentials(new AuthScope(proxy.host, proxy.port),
						new UsernamePasswordCredentials(proxy.user, proxy.password));
				builder.setDefaultCredentialsProvider(credentials);
			}
		}
		http = builder.build();
	}

	/** A client of its own to the same cloud; its errors are only thrown. */
	public RestClient copy() {
		return new RestClient(url, authentication, proxy, timeoutSeconds, null);
	}

	public JsonElement get(String path) {
		return json(send(new HttpGet(url + path)));
	}

	/** A GET that may take the given time. */
	public JsonElement get(String path, int timeoutMs) {
		HttpGet get = new HttpGet(url + path);
		get.setConfig(RequestConfig.custom().setConnectTimeout(timeoutMs).setSocketTimeout(timeoutMs).build());
		return json(send(get));
	}

	public byte[] getBytes(String path) {
		return send(new HttpGet(url + path));
	}

	public JsonElement post(String path, Object body) {
		HttpPost post = new HttpPost(url + path);
		post.setEntity(new StringEntity(body == null ? "" : GSON.toJson(body), ContentType.APPLICATION_JSON));
		return json(send(post));
	}

	public JsonElement post(String path, HttpEntity entity) {
		HttpPost post = new HttpPost(url + path);
		post.setEntity(entity);
		return json(send(post));
	}

	public JsonElement delete(String path) {
		return json(send(new HttpDelete(url + path)));
	}

	/** Streams the reply body to the consumer. */
	public void download(String path, StreamConsumer consumer) {
		HttpGet get = new HttpGet(url + path);
		authentication.authenticate(get);
		try (CloseableHttpResponse response = http.execute(get)) {
			check(response.getStatusLine().getStatusCode(), response.getEntity());
			try (InputStream in = response.getEntity().getContent()) {
				consumer.accept(in);
			}
		} catch (IOException e) {
			report(e);
			throw new CloudException(0, e.getMessage(), e);
		}
	}

	public interface StreamConsumer {
		void accept(InputStream in) throws IOException;
	}

	private byte[] send(HttpRequestBase request) {
		authentication.authenticate(request);
		try (CloseableHttpResponse response = http.execute(request)) {
			HttpEntity entity = response.getEntity();
			check(response.getStatusLine().getStatusCode(), entity);
			return entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
		} catch (IOException e) {
			report(e);
			throw new CloudException(0, e.getMessage(), e);
		}
	}

	private void check(int status, HttpEntity entity) throws IOException {
		if (status < 300) {
			return;
		}
		String message = "HTTP " + status;
		if (entity != null) {
			String text = EntityUtils.toString(entity, StandardCharsets.UTF_8);
			try {
				JsonObject o = JsonParser.parseString(text).getAsJsonObject();
				message = o.has("message") ? o.get("message").getAsString() : text;
			} catch (RuntimeException e) {
				message = text.isEmpty() ? message : text;
			}
		}
		HttpResponseException ex = new HttpResponseException(status, message);
		report(ex);
		throw new BackendException(status, message, ex);
	}

	private void report(Exception e) {
		if (errorSink != null) {
			errorSink.accept(this, e);
		}
	}

	private static JsonElement json(byte[] body) {
		return body.length == 0 ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
	}

	@Override
	public void close() {
		try {
			http.close();
		} catch (IOException e) {
			report(e);
		}
	}
}
