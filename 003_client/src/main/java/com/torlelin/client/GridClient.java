package com.torlelin.client;

import com.torlelin.client.log.ConsoleLogger;
import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.JavaUtilLogger;
import com.torlelin.client.log.Level;
import com.torlelin.manager.api.ManagerPublisher;
import com.torlelin.manager.api.ManagerPublisherFactory;
import com.torlelin.manager.api.TestSession;
import com.torlelin.manager.api.TestSessionFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.boon.json.JsonFactory;
import org.boon.json.ObjectMapper;

public class GridClient {

    private static final String REST_API_PREFIX = "/api/v1/grid";
    private static final String REST_API_LOCK_DEVICE = "/wait-for-device";
    private static final String REST_API_GET_DEVICES = "/get-devices-information";
    private static final String REST_API_RELEASE_DEVICE = "/release-device";
    private static final int NUMBER_OF_RETRIES = 3;

    private ILogger logger;
    private String userName;
    private String password;
    private String accessKey;
    private String projectName;
    private boolean isSecured;
    private String domain;
    private int port;
    private String url;
    private String managerUrl;
    private boolean enableVideoRecording;

    private HttpApiAccessor apiAccessor;

    private final Object lockReserve = new Object();
    private final Object lockRelease = new Object();

    /**
     * Constructs GridClient instance.
     *
     * @param userName    Grid user name
     * @param password    Grid password
     * @param projectName Project name
     */
    private GridClient(String userName, String password, String projectName) {
        // Configure Boon JSON library behavior
        System.setProperty("org.boon.faststringutils.disable", "true");
        System.setProperty("org.boon.write.to.final.string.fields", "false");
        logger = new ConsoleLogger(Level.INFO);
        this.userName = userName;
        this.password = password;
        this.accessKey = null;
        this.projectName = projectName;
    }

    /**
     * Constructs GridClient instance.
     *
     * @param userName    Grid user name
     * @param password    Grid password
     * @param projectName Project name
     * @param domain      Grid domain
     * @param port        Grid server port
     * @param isSecured   true for https
     */
    public GridClient(String userName, String password, String projectName, String domain, int port, boolean isSecured) {
        this(userName, password, projectName);
        this.isSecured = isSecured;
        this.domain = domain;
        this.port = port;
        this.url = buildURL(domain, port, isSecured);
        apiAccessor = new HttpApiAccessor(URI.create(url), userName, password);
    }

    /**
     * Constructs GridClient instance.
     *
     * @param userName    Grid user name
     * @param password    Grid password
     * @param projectName Project name
     * @param url         url for grid server (including: protocol (http/https), domain and port, without trailing slash)
     */
    public GridClient(String userName, String password, String projectName, String url) {
        this(userName, password, projectName);

        boolean hasProtocol = true;
        URL parsedUrl;
        try {
            if (!url.startsWith("http")) { // no protocol given: parse as http, treat as secured only on port 443
                hasProtocol = false;
                parsedUrl = new URL("http://" + url);
            } else {
                parsedUrl = new URL(url);
            }
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        this.domain = parsedUrl.getHost();
        this.port = parsedUrl.getPort();
        this.isSecured = hasProtocol ? "https".equals(parsedUrl.getProtocol()) : this.port == 443;
        this.port = portOrDefault(this.port, this.isSecured);
        this.url = buildURL(domain, this.port, isSecured);
        this.apiAccessor = new HttpApiAccessor(URI.create(this.url), userName, password);
    }

    /**
     * Constructs GridClient instance.
     *
     * @param userName    Grid user name
     * @param password    Grid password
     * @param projectName Project name
     * @param uri         the URI for grid server
     */
    public GridClient(String userName, String password, String projectName, URI uri) {
        this(userName, password, projectName);
        this.isSecured = "https".equalsIgnoreCase(uri.getScheme());
        this.domain = uri.getHost();
        this.port = uri.getPort();
        this.port = portOrDefault(this.port, this.isSecured);
        this.url = buildURL(domain, port, isSecured);
        apiAccessor = new HttpApiAccessor(uri, userName, password);
    }

    /**
     * Constructs GridClient instance.
     *
     * @param accessKey access key
     * @param url       url for grid server (including: protocol (http/https), domain and port, without trailing slash)
     */
    public GridClient(String accessKey, String url) {
        this(null, null, null, url);
        this.accessKey = accessKey;
        apiAccessor = new HttpApiAccessor(URI.create(this.url), accessKey);
    }

    /**
     * Constructs GridClient instance.
     *
     * @param accessKey access key
     * @param uri       grid server URI
     */
    public GridClient(String accessKey, URI uri) {
        this(null, null, null, uri);
        this.accessKey = accessKey;
        apiAccessor = new HttpApiAccessor(uri, accessKey);
    }

    /**
     * Constructs GridClient instance.
     *
     * @param accessKey access key
     * @param domain    Grid domain
     * @param port      Grid server port
     * @param isSecured true for https
     */
    public GridClient(String accessKey, String domain, int port, boolean isSecured) {
        this(null, null, null, domain, port, isSecured);
        this.accessKey = accessKey;
        apiAccessor = new HttpApiAccessor(URI.create(url), accessKey);
    }

    /**
     * Builds URL.
     *
     * @param domain
     * @param port
     * @param isSecured
     * @return url
     */
    private static String buildURL(String domain, int port, boolean isSecured) {
        return (isSecured ? "https://" : "http://") + domain + ":" + port;
    }

    /**
     * The port, or the scheme's port (443 for https, 80 for http) where none is given (-1).
     */
    private static int portOrDefault(int port, boolean isSecured) {
        return port == -1 ? (isSecured ? 443 : 80) : port;
    }

    /**
     * Construct full URL with given Rest API string.
     *
     * @param request The type of REST API command
     * @return full URL
     */
    private String getFullURL(String request) {
        return url + REST_API_PREFIX + request;
    }

    /**
     * Enables video recording for device session (not recommended for Grids)
     */
    public void enableVideoRecording() {
        logger.log(Level.WARN, "Warning: Video recording on grid is not recommended", null);
        this.enableVideoRecording = true;
    }

    boolean isVideoRecordingEnabled() {
        return this.enableVideoRecording;
    }

    /**
     * Returns version number of the Client
     *
     * @return Version number (without build number)
     */
    protected String getVersion() {
        return "20.11";
    }

    /**
     * Returns version number of the Client in the form major.minor.build
     *
     * @return Version number (with build number)
     */
    private String getVersionWithBuild() {
        return "20.11.2326";
    }

    /**
     * Posts request to the server
     *
     * @param request request name
     * @param params  request parameters
     * @return server response
     */
    private String postRequest(String request, List<BasicNameValuePair> params) {
        String json;
        try {
            HttpPost post = new HttpPost(getFullURL(request));
            if (projectName != null && !projectName.isEmpty()) {
                post.setHeader("projectName", projectName);
            }
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            json = apiAccessor.runApiAccess(post);
        } catch (IOException e) {
            logger.log(Level.ERROR, "Post request " + request + " failed, Failed to get response from server\n" +
                    "Please verify your domain, port and secured flag are correct.", e);
            json = convertExceptionToJson(e);
        }
        return json;
    }

    private String convertExceptionToJson(Exception e) {
        Map<String, Object> exceptionInfo = new HashMap<>();
        exceptionInfo.put("class", e.getClass().getName());
        exceptionInfo.put("message", e.getMessage());
        exceptionInfo.put("stacktrace", e.getStackTrace());
        exceptionInfo.put("status", "ERROR");
        exceptionInfo.put("serverConnectionError", true);
        return JsonFactory.create().toJson(exceptionInfo);
    }

    /**
     * Sends a GET request to the server
     *
     * @param request request name
     * @return server response
     */
    private String getRequest(String request) {
        String json = "";
        try {
            HttpGet get = new HttpGet(getFullURL(request));
            if (projectName != null && !projectName.isEmpty()) {
                get.setHeader("projectName", projectName);
            }
            json = apiAccessor.runApiAccess(get);
        } catch (IOException e) {
            logger.log(Level.ERROR, "Get request " + request + " failed", e);
            json = convertExceptionToJson(e);
        }
        return json;
    }

    /**
     * @param testName               test name
     * @param deviceQuery            Query for specific device to lock
     * @param reservationTimeInMinutes Reservation time in minutes
     * @param timeout                Lock command timeout in millis - how much time this method will wait before
     *                               returning 'timeout error' in case no device matching the device query
     *                               currently available
     * @return instance of ExecutionClient
     * @see Client#setDeviceQuery
     */
    public Client lockDeviceForExecution(String testName, String deviceQuery, int reservationTimeInMinutes, long timeout) {
        return lockDeviceForExecution(testName, deviceQuery, true, reservationTimeInMinutes, timeout, false);
    }

    /**
     * @param testName               test name
     * @param deviceQuery            Query for specific device to lock
     * @param releaseDevice          Release device flag sent to the server
     * @param reservationTimeInMinutes Reservation time in minutes
     * @param timeout                Lock command timeout in millis - how much time this method will wait before
     *                               returning 'timeout error' in case no device matching the device query
     *                               currently available
     * @return instance of ExecutionClient
     * @see Client#setDeviceQuery
     */
    public Client lockDeviceForExecution(String testName, String deviceQuery, boolean releaseDevice, int reservationTimeInMinutes, long timeout) {
        return lockDeviceForExecution(testName, deviceQuery, releaseDevice, reservationTimeInMinutes, timeout, false);
    }

    private static final long LOCK_PRERESERVED_TIMEOUT_MIN = TimeUnit.SECONDS.toMillis(20);
    private static final long LOCK_PRERESERVED_TIMEOUT_MAX = TimeUnit.MINUTES.toMillis(10);

    /**
     * @param testName               test name
     * @param deviceQuery            Query for specific device to lock
     * @param releaseDevice          Release device flag sent to the server
     * @param reservationTimeInMinutes Reservation time in minutes
     * @param timeout                Lock command timeout in millis - how much time this method will wait before
     *                               returning 'timeout error' in case no device matching the device query
     *                               currently available
     * @param onlyAvailable          true - device with given query can be locked only if immidiately available, otherwise it will timeout
     *                               false - device with given query can be locked even if not immidiately available,
     *                               but will be locked only when it become available (and until given timeout).
     * @return instance of ExecutionClient
     * @see Client#setDeviceQuery
     */
    public Client lockDeviceForExecution(String testName, String deviceQuery, boolean releaseDevice, int reservationTimeInMinutes, long timeout, boolean onlyAvailable) {
        // make sure only one lock is in progress for a GridClient instance
        synchronized (lockReserve) {
            long startTime = System.currentTimeMillis();
            long stopTime = startTime + timeout;
            String message = null;
            String sessionId = null;
            String urlPathPrefix = "";
            boolean ehmSecured = false;
            int retries = 0;

            while (System.currentTimeMillis() < stopTime) {
                List<BasicNameValuePair> params = new ArrayList<>(4);
                params.add(new BasicNameValuePair("testName", testName));
                params.add(new BasicNameValuePair("deviceQuery", deviceQuery));
                params.add(new BasicNameValuePair("reservationTimeInMinutes", "" + reservationTimeInMinutes));
                params.add(new BasicNameValuePair("gridClientVersion", "" + getVersion()));
                params.add(new BasicNameValuePair("releaseDevice", "" + releaseDevice));
                params.add(new BasicNameValuePair("onlyAvailable", "" + onlyAvailable));

                if (sessionId != null && !sessionId.isEmpty()) {
                    params.add(new BasicNameValuePair("sessionId", sessionId));
                }

                String json = postRequest(REST_API_LOCK_DEVICE, params);
                Object obj;
                ObjectMapper mapper = JsonFactory.create();
                try {
                    obj = mapper.fromJson(json);
                } catch (Exception e) {
                    logger.log(Level.ERROR, "Got bad response from server - " + json, e);
                    throw new InternalException(e, "Got bad response from server - " + json, "INTERNAL_ERROR");
                }

                if (obj instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) obj;
                    String status = map.get("status").toString();
                    if (status != null && !status.isEmpty()) {
                        message = (String) map.get("message");
                        if (!status.equals("SUCCESS")) {
                            if (status.equals("QUEUED"))
                                try {
                                    Map data = (Map) map.get("data");

                                    if (data != null && !data.isEmpty()) {
                                        if (sessionId == null || sessionId.isEmpty())
                                            logger.log(Level.INFO, "The method lockDeviceForExecution queued with sessionId '" + data.get("sessionId") + "' \n and message: " + message, null);
                                        sessionId = (String) data.get("sessionId");

                                    }
                                    logger.log(Level.DEBUG, "The method lockDeviceForExecution queued with sessionId '" + sessionId + "' \n and message: " + message, null);
                                    Thread.sleep(2500);
                                } catch (InterruptedException e) {
                                    throw stoppedByUser(e);
                                }
                            else {
                                String errorMessage = getFormattedError("lockDeviceForExecution", (String) map.get("error"), (String) map.get("class"), message);
                                if(Boolean.parseBoolean(String.valueOf(map.get("serverConnectionError"))))
                                    errorMessage = "Failed to get response from server. " + errorMessage;
                                logger.log(Level.ERROR, errorMessage, null);
                                throw new InternalException(null, errorMessage, "INTERNAL_ERROR");
                            }
                        }
                        else {
                            Map data = (Map) map.get("data");
                            if (data != null && !data.isEmpty()) {
                                if (managerUrl == null || managerUrl.trim().isEmpty()) {
                                    managerUrl = (String) data.get("managerUrl");
                                }
                                sessionId = (String) data.get("sessionId");
                                String ehmHostOrIp = (String) data.get("ehmHostOrIp");
                                String ehmPort = (String) data.get("ehmPort");
                                String ehmExternalHostOrIp = (String) data.get("ehmExternalHostOrIp");
                                String ehmExternalPort = (String) data.get("ehmExternalPort");
                                Object securedFlag = data.get("ehmSecured");
                                if (securedFlag != null) {
                                    ehmSecured = Boolean.valueOf(securedFlag.toString());
                                }
                                Object urlPrefixObj = data.get("ehmUrlPrefix");
                                if (urlPrefixObj != null) {
                                    urlPathPrefix = urlPrefixObj.toString();
                                }
                                Object ehmUrl = data.get("ehmUrl");
                                Object ehmUrlRemote = data.get("ehmUrlRemote");

                                if (Boolean.TRUE.equals(ehmUrlRemote) && ehmUrl instanceof String) {
                                    URI uri = URI.create((String)ehmUrl);
                                    ehmHostOrIp = uri.getHost();
                                    ehmSecured = "https".equalsIgnoreCase(uri.getScheme());
                                    ehmPort = "" + portOrDefault(uri.getPort(), ehmSecured);
                                } else if (urlPathPrefix != null && !urlPathPrefix.isEmpty()) {
                                    ehmHostOrIp = domain;
                                    ehmPort = "" + port;
                                    ehmSecured = isSecured;
                                } else {
                                    if (!ehmHostOrIp.equals(ehmExternalHostOrIp) || !ehmPort.equals(ehmExternalPort)) {
                                        if (ehmExternalHostOrIp != null && !ehmExternalHostOrIp.isEmpty() && ehmExternalPort != null && !ehmExternalPort.isEmpty()) {
                                            PingJavaClient pingExternalClient = new PingJavaClient(ehmExternalHostOrIp, Integer.parseInt(ehmExternalPort), ehmSecured, sessionId, urlPathPrefix);
                                            try {
                                                pingExternalClient.pingServer();
                                                ehmHostOrIp = ehmExternalHostOrIp;
                                                ehmPort = ehmExternalPort;
                                            } catch (Exception e) {
                                                logger.log(Level.ERROR, "Failed to connect to ExternalHost, try to use Internal address", null);
                                            }
                                        }
                                    }
                                }
                                Client client = new ExecutionClient(this, ehmHostOrIp, Integer.parseInt(ehmPort),
                                        ehmSecured, sessionId, urlPathPrefix);
                                if (logger instanceof JavaUtilLogger) {
                                    client.setLogger(new JavaUtilLogger(Client.class));
                                } else {
                                    client.setLogger(logger);
                                }
                                String scheme = (ehmSecured ? "https" : "http") + "://";
                                String link = "Link for view: " + scheme + ehmHostOrIp + ":" + ehmPort + urlPathPrefix;
                                message = message.replace("Link for view: ", link);
                                logger.log(Level.INFO, message, null);
                                logger.log(Level.INFO, "The method lockDeviceForExecution creating client, HostOrIp: " + ehmHostOrIp + ", Port: " + ehmPort + ", secure: " + ehmSecured, null);
                                logger.log(Level.INFO, "Client version: " + getVersionWithBuild(), null);

                                // calculate timeout to lock-pre-reserved device
                                long timeToLockDevice = stopTime - System.currentTimeMillis();
                                // set timeout to maximum is 10 minutes
                                if (timeToLockDevice > LOCK_PRERESERVED_TIMEOUT_MAX) {
                                    timeToLockDevice = LOCK_PRERESERVED_TIMEOUT_MAX;
                                }
                                // increase time, minimum is 20 seconds
                                else if (timeToLockDevice < LOCK_PRERESERVED_TIMEOUT_MIN) {
                                    timeToLockDevice = LOCK_PRERESERVED_TIMEOUT_MIN;
                                }
                                logger.log(Level.DEBUG, "The method lockPreReservedDevice run with timeout '" + timeToLockDevice + "'", null);

                                try {
                                    client.lockPreReservedDevice((int) timeToLockDevice);
                                } catch (Exception ex){
                                    this.releaseDeviceFromExecution(client);
                                    retries += 1;
                                    boolean testRequestWasCancelled = ex.getCause() != null && ex.getCause().getMessage() != null && ex.getCause().getMessage().contains("Test Request Cancelled");
                                    if (deviceQuery.contains("serialnumber") || retries > NUMBER_OF_RETRIES || testRequestWasCancelled) {
                                        logger.log(Level.ERROR, "The method lockPreReservedDevice failed, Grid Node was released: " + ex.getMessage(), null);
                                        throw new InternalException(ex, "The method lockPreReservedDevice failed, Grid Node was released.", "INTERNAL_ERROR");
                                    }
                                    else {
                                        try {
                                            // cleaning sessionID in case of try again to reserve device
                                            Thread.sleep(2500);
                                            logger.log(Level.ERROR, "The method lockPreReservedDevice failed, cancel test request with session id: " + sessionId + " and try again, retry number: " + retries + " : " + ex.getMessage(), null);
                                            sessionId = null;
                                            continue;
                                        } catch (InterruptedException e) {
                                            throw stoppedByUser(e);
                                        }
                                    }
                                }

                                logger.log(Level.INFO, "The method lockDeviceForExecution success with sessionId '" + sessionId + "'", null);
                                return client;
                            }
                        }
                    }
                }
            }
            logger.log(Level.ERROR, "The method lockDeviceForExecution with device query '" + deviceQuery + "' command was timeout", null);
            throw new InternalException(null, getFormattedError("lockDeviceForExecution", null, null, message), "INTERNAL_ERROR");
        }
    }

    /**
     * Restores the interrupt flag of a wait that was interrupted and returns the STOP_BY_USER error to throw.
     */
    private InternalException stoppedByUser(InterruptedException e) {
        logger.log(Level.DEBUG, "Interrupted waiting for first ping", e);
        Thread.currentThread().interrupt();
        return new InternalException(e, e.getMessage(), "STOP_BY_USER");
    }

    private String getFormattedError(String methodName, String error, String exceptionClass, String message) {
        String msg = "The method " + methodName + " failed with error";
        if ((error != null && !error.isEmpty()) || (exceptionClass != null && !exceptionClass.isEmpty()) || (message != null && !message.isEmpty())) {
            StringBuilder sb = new StringBuilder(msg);
            if (exceptionClass != null && !exceptionClass.isEmpty())
                sb.append(" ").append(exceptionClass);
            if (error != null && !error.isEmpty())
                sb.append(": '").append(error).append("'");
            if (message != null && !message.isEmpty())
                sb.append(": '").append(message).append("'");

            return sb.toString();
        } else {
            return msg + ": null ";
        }
    }

    /**
     * Get devices information
     *
     * @return Devices information string
     */
    public synchronized String getDevicesInformation() {
        String res = "";
        String json = getRequest(REST_API_GET_DEVICES);
        ObjectMapper mapper = JsonFactory.create();
        Object obj = mapper.fromJson(json);
        if (obj instanceof Map) {
            Map<? extends String, ?> map = (Map<? extends String, ?>) obj;
            Object data = map.get("data");
            res = data != null ? data.toString() : "";
        } else {
            logger.log(Level.ERROR, "getDevicesInformation command return wrong response.", null);
        }
        return res;
    }

    /**
     * Releases device from execution
     *
     * @param client device client
     */
    public String releaseDeviceFromExecution(Client client) {
        return releaseDeviceFromExecution(client, true);
    }

    /**
     * Releases device from execution with optional skip cleanup for the device.
     *
     * @param client         device client.
     * @param deviceCleanup  flag for cleanup, true to clean up the device.
     * @return server response.
     */
    public String releaseDeviceFromExecution(Client client, Boolean deviceCleanup) {
        synchronized (lockRelease) {
            String sessionId = null;
            if (client instanceof ExecutionClient) {
                sessionId = ((ExecutionClient) client).getSessionId();
            }
            if (sessionId == null || sessionId.isEmpty()) {
                logger.log(Level.ERROR, "The method releaseDeviceFromExecution failed, client is invalid.", null);
                throw new InternalException(null, "The method releaseDeviceFromExecution failed, client is invalid.", "INTERNAL_ERROR");
            }
            List<BasicNameValuePair> params = new ArrayList<>(2);
            params.add(new BasicNameValuePair("sessionId", sessionId));
            params.add(new BasicNameValuePair("deviceCleanup", deviceCleanup.toString()));
            return postRequest(REST_API_RELEASE_DEVICE, params);
        }
    }

    /**
     * Set logger instance to be used by the client instance for logging purposes
     *
     * @param logger
     */
    public void setLogger(ILogger logger) {
        this.logger = logger;
    }

    /**
     * Creates global result publisher for test execution. After execution completed call
     * {@link ManagerPublisher#publish()} in order to publish results.
     *
     * @param testName Test name
     * @param client   Connected client
     * @return Publisher instance
     */
    public ManagerPublisher createPublisher(String testName, Client client) {
        if (managerUrl == null || managerUrl.trim().isEmpty()) {
            System.err.println("GridClient: manager url is missing, will fail to publish");
            return ManagerPublisherFactory.create(null);
        }
        String testId = client.getDeviceProperty("manager.test.id");
        TestSession testSession = TestSessionFactory.create(testName)
                .setUrl(managerUrl)
                .setUsername(userName)
                .setPassword(password)
                .setProject(projectName)
                .setAccessKey(accessKey);
        if (testId != null && !testId.trim().isEmpty()) {
            testSession.setManagerTestId(testId);
        }
        ManagerPublisher managerPublisher = ManagerPublisherFactory.create(testSession);
        testId = managerPublisher.getTestSession().getManagerTestId();
        if (testId != null && !testId.trim().isEmpty()) {
            client.setProperty("manager.test.id", testId);
        }
        return managerPublisher;
    }
}
