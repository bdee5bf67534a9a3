// Stand-in for the maker's manager API: publishes a test run to the manager over HTTP.
package com.torlelin.manager.api;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ManagerPublisher {

    private final TestSession testSession;

    ManagerPublisher(TestSession testSession) {
        this.testSession = testSession;
    }

    public TestSession getTestSession() {
        return testSession;
    }

    /**
     * Posts the test run to {manager url}/tests/{id} as JSON, with the access key as Bearer or
     * the user and password as Basic authorization.
     *
     * @throws IllegalStateException when there is no manager url
     * @throws UncheckedIOException when the manager cannot be reached or refuses the run
     */
    public void publish() {
        if (testSession == null || testSession.url == null || testSession.url.trim().isEmpty()) {
            throw new IllegalStateException("Manager url is missing, cannot publish");
        }
        JsonObject body = new JsonObject();
        body.addProperty("testName", testSession.testName);
        body.addProperty("project", testSession.project);
        try {
            String url = testSession.url.replaceAll("/+$", "") + "/tests/"
                    + URLEncoder.encode(testSession.getManagerTestId(), StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            if (testSession.accessKey != null) {
                connection.setRequestProperty("Authorization", "Bearer " + testSession.accessKey);
            } else if (testSession.username != null) {
                String credentials = testSession.username + ":" + testSession.password;
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
                if (testSession.project != null) {
                    connection.setRequestProperty("projectName", testSession.project);
                }
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                InputStream error = connection.getErrorStream();
                String reply = error == null ? "" : new String(error.readAllBytes(), StandardCharsets.UTF_8);
                throw new IOException("Manager refused to publish test " + testSession.getManagerTestId() + ": HTTP " + status + " " + reply);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
