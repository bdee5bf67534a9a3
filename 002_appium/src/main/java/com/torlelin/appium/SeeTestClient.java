/*
 * Turns a remote WebDriver session into a typed client for a device-automation command set. Each
 * public method builds one call-like script string under the client command prefix, sends it
 * through executeScript and reads the JSON reply. Plain commands go through execute, which parses
 * the reply, records it as the last result, requires a true status and pulls out one typed field.
 * Commands that move files use the raw reply instead: they read a token field and hand it to
 * FileTransferService, which gets its connection details from getConnectionInfo and the session
 * capabilities. String arguments are escaped by formatStringForExecuteScript before they are
 * quoted into the script. waitUntil wraps a WebDriverWait between a steps-group start and stop.
 */
package com.torlelin.appium;

import com.torlelin.client.file.transfer.ConnectionInfo;
import com.torlelin.client.file.transfer.DownloadInfo;
import com.torlelin.client.file.transfer.FileTransferService;
import com.google.gson.Gson;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.WebDriverWait;

public final class SeeTestClient {

    /**
     * The one session that every command and file transfer goes through. Its command executor and
     * capabilities also feed getConnectionInfo.
     */
    private final RemoteWebDriver mDriver;
    /**
     * Replaced as a whole by each execute call, before the status check, so after a failed command
     * it still holds that command's reply. It starts as an empty map, so getLastCommandResultMap
     * never returns null before the first call. Raw executeScript calls in the file-transfer
     * methods do not update it.
     */
    private Map<String, Object> mLastCommandResultMap = new HashMap<>();
    /**
     * A single parser shared by all execute calls. Gson instances keep no per-call state, so
     * sharing one is fine.
     */
    private static final Gson mJsonParser = new Gson();

    /**
     * Reply field names read through getFieldFromResponse: the server-side file token, the local
     * destination path named in the reply, and the token returned by capture when it is given an
     * output path.
     */
    private static final String REMOTE_FILE = "remote-file";
    private static final String CLIENT_FILE = "client-file";
    private static final String OUT_FILE = "outFile";
    /**
     * Fixed client version strings. getVersionWithBuild joins them as version, dot, build.
     */
    private static final String mVersion = "20.11";
    private static final String mBuild = "2326";

    /**
     * The driver is stored as given and not checked. A null driver only fails on the first command
     * or transfer.
     */
    public SeeTestClient(RemoteWebDriver driver) {
        mDriver = driver;
    }

    /**
     * Only execute calls this, so the stored map is always the parsed reply of the most recent
     * execute.
     */
    private void setLastCommandResultMap(Map<String, Object> map) {
        mLastCommandResultMap = map;
    }

    /**
     * For commands whose reply carries only a status. The null key makes execute return right
     * after the status check.
     */
    private void execute(String script) {
        execute(script, null, null);
    }

    /**
     * Runs one script and turns its reply into a value. The reply is stringified and parsed as
     * JSON into a map. A missing status key, or a status whose text is not "true", throws with the
     * script in the message. With no retKey the method stops there and returns null; otherwise the
     * key must be present. Example: the reply {"status":true,"count":3}, read with key count and
     * Integer.class, gives 3.
     */
    @SuppressWarnings({"unchecked"})
    private <T> T execute(String script, String retKey, Class<T> retType) {
        Object result = mDriver.executeScript(script);
        // Parsing into a raw Map means JSON numbers arrive as Double, arrays as List and booleans
        // as Boolean, which is why the branches below convert by type.
        Map<String, Object> map = mJsonParser.fromJson(result.toString(), Map.class);
        // Stored before the status is checked, so callers can still inspect the reply of a command
        // that then throws.
        setLastCommandResultMap(map);

        if (!map.containsKey("status")) {
            throw new RuntimeException("Failure to execute : " + script + " .result map doesn't contains 'status' key");
        }

        String status = map.get("status").toString();
        // Boolean.valueOf is true only for the text "true", in any letter case. A JSON true
        // becomes Boolean.TRUE, whose text is "true". A status such as 1 or "yes" counts as
        // failure.
        if (!Boolean.valueOf(status)) {
            throw new RuntimeException("Failure to execute : " + script + " .result map 'status' is not true but status=" + status);
        }

        if (retKey == null) {
            return null;
        }

        // Checked with containsKey, so a key that is present with a JSON null value passes this
        // check.
        if (!map.containsKey(retKey)) {
            throw new RuntimeException("Failure to execute : " + script + " .result map doesn't contain '" + retKey + "'");
        }

        // The type tests compare Class objects by identity, so callers must pass exactly
        // Boolean.class, String[].class or Integer.class to get a conversion. A Boolean result
        // goes through the same text parse as status.
        if (Boolean.class == retType) {
            return (T) Boolean.valueOf(map.get(retKey).toString());
        } else if (String[].class == retType) {
            final List<String> list = (List<String>) map.get(retKey);
            return (T) list.toArray(new String[list.size()]);
        } else if (Integer.class == retType) {
            Double d = Double.valueOf(map.get(retKey).toString());
            return (T) Integer.valueOf(d.intValue());
        } else {
            // Any other type, String.class included, gets the parsed value through an unchecked
            // cast. The cast is only checked where the caller assigns the result.
            return (T) map.get(retKey);
        }
    }

    /**
     * Uses a regex replacement, where the replacement's doubled backslash stands for one literal
     * backslash, so each double quote becomes backslash plus quote. Only runNativeAPICall calls
     * this, after formatStringForExecuteScript has already escaped the quotes.
     */
    private static String escapeScript(String script) {
        return script.replaceAll("\"", "\\\\\"");
    }

    /**
     * Requires an existing file or directory at the path before any upload starts. Relative paths
     * resolve against the process working directory, and nothing else about the path is checked.
     */
    private static void validatePath(String path) {
        if (new File(path).exists()) {
            return;
        }
        throw new RuntimeException("File '" + path + "' is missing from file system");
    }

    /**
     * Checks only that the destination string is not null or empty and is syntactically valid for
     * the default file system. It does not create folders or test whether the location is writable
     * or already taken.
     */
    private static void validateOutputPath(String path) {
        if (StringUtils.isEmpty(path)) {
            throw new RuntimeException("File output path is null or empty");
        }
        // Throws InvalidPathException for a malformed path
        Paths.get(path);
    }

    /**
     * Returns as soon as java.net.URI can parse the argument. URI accepts bare relative paths and
     * names without a scheme, so the file-existence check only runs when parsing throws, for
     * example for a path with backslashes or spaces. A null argument makes the URI constructor
     * throw, which is caught, and then the File constructor throws NullPointerException.
     */
    private static void validatePathOrUrl(String pathOrUrl) {
        try {
            new URI(pathOrUrl);
            return;
        } catch (Exception ignored) {}

        if (new File(pathOrUrl).exists()) {
            return;
        }
        throw new RuntimeException("File '" + pathOrUrl + "' is missing from file system or is invalid URL");
    }

    /**
     * Parses the raw executeScript reply and returns one top-level field as text. A field that is
     * missing or JSON null throws, naming the field and quoting the reply. Non-string values come
     * back as Gson parsed them, so a numeric field 5 is returned as 5.0. Unlike execute, this does
     * not check the status field.
     */
    private String getFieldFromResponse(String json, String fieldName) {
        HashMap<String, Object> jsonObject = new Gson().fromJson(json, HashMap.class);
        if (jsonObject.get(fieldName) == null) {
            throw new RuntimeException("Cannot find field '" + fieldName + "' from executeScript response : " + json);
        }
        return jsonObject.get(fieldName).toString();
    }

    /**
     * Escapes a value so it can sit inside the double quotes of a script argument. Each of the
     * five rules (backslash, newline, tab, carriage return, quote) runs only when the text does
     * not already contain that rule's escaped form, so text that is already escaped passes
     * through. Example: a real tab followed by a quote becomes \t\". A null value throws
     * NullPointerException at the first indexOf, so every string passed here must be non-null.
     */
    private static String formatStringForExecuteScript(String text) {
        // Backslashes are doubled first so that the backslashes added by the later rules are not
        // doubled again. Text that already holds two adjacent backslashes skips this rule for all
        // of its backslashes.
        if (text.indexOf("\\\\") < 0) {
            text = text.replace("\\", "\\\\");
        }
        // The search is for the two characters backslash and n, while the replacement targets a
        // real line break. Text that already holds a backslash-n pair keeps its real line breaks
        // unchanged. The tab, carriage-return and quote rules below follow the same pattern.
        if (text.indexOf("\\n") < 0) {
            text = text.replace("\n", "\\n");
        }
        if (text.indexOf("\\t") < 0) {
            text = text.replace("\t", "\\t");
        }
        if (text.indexOf("\\r") < 0) {
            text = text.replace("\r", "\\r");
        }
        if (text.indexOf("\\\"") < 0) {
            text = text.replace("\"", "\\\"");
        }
        return text;
    }

    /**
     * Each value escaped for a script and in double quotes, joined by commas.
     */
    private static String quotedScriptStrings(String... values) {
        return Arrays.stream(values).map(value -> "\"" + formatStringForExecuteScript(value) + "\"")
                .collect(Collectors.joining(","));
    }

    /**
     * Builds the host, session id, port, URL prefix and TLS flag that FileTransferService needs.
     * These come from the first capability that is set and not blank, tried in the order ehmUrl,
     * ehmPrefixUrl, cloudViewLink. The method runs again for every upload and download, so
     * capabilities are re-read each time.
     */
    private ConnectionInfo getConnectionInfo() {
        // Checked first so that the cast below and the remote-address lookups in the second branch
        // cannot fail with ClassCastException.
        if (!(mDriver.getCommandExecutor() instanceof HttpCommandExecutor)) {
            throw new RuntimeException("CommandExecutor is not of type HttpCommandExecutor. Unsupported type for file transfer operations, found "
                    + mDriver.getCommandExecutor().getClass());
        }

        HttpCommandExecutor httpCommandExecutor = (HttpCommandExecutor) mDriver.getCommandExecutor();
        // Defaults: no prefix and plain HTTP unless a branch sets them. Every branch either
        // assigns host and port or throws.
        String hostname = "";
        int port = 0;
        String urlPrefix = "";
        boolean isSecure = false;

        // The whole endpoint comes from this one URL: host, port, the path as prefix, and https
        // decided by the scheme. URI.getPort gives -1 when no port is written, and that -1 is
        // passed on unchanged. A malformed value makes URI.create throw IllegalArgumentException.
        if (mDriver.getCapabilities().getCapability("ehmUrl") != null &&
                StringUtils.isNotBlank(mDriver.getCapabilities().getCapability("ehmUrl").toString())) {
            URI uri = URI.create(mDriver.getCapabilities().getCapability("ehmUrl").toString());
            hostname = uri.getHost();
            port = uri.getPort();
            urlPrefix = Objects.toString(uri.getPath(), "");
            isSecure = ("https".equalsIgnoreCase(uri.getScheme()));
        } else if (mDriver.getCapabilities().getCapability("ehmPrefixUrl") != null &&
                !StringUtils.isBlank(mDriver.getCapabilities().getCapability("ehmPrefixUrl").toString())) {
            // Host, port and protocol come from the address the driver itself talks to. Only the
            // path prefix comes from the capability, and it is used exactly as given.
            hostname = httpCommandExecutor.getAddressOfRemoteServer().getHost();
            port = httpCommandExecutor.getAddressOfRemoteServer().getPort();
            urlPrefix = mDriver.getCapabilities().getCapability("ehmPrefixUrl").toString();
            isSecure = httpCommandExecutor.getAddressOfRemoteServer().getProtocol().equalsIgnoreCase("https");
        } else if (mDriver.getCapabilities().getCapability("cloudViewLink") != null &&
                !StringUtils.isBlank(mDriver.getCapabilities().getCapability("cloudViewLink").toString())) {
            // Everything from the first "/#/" onward is dropped, leaving scheme, host and port.
            // The test is greater than zero, so a value that starts with "/#/" is left whole. No
            // prefix is set in this branch, so it stays empty, and URL.getPort gives -1 when no
            // port is written.
            String strDHMUrl = mDriver.getCapabilities().getCapability("cloudViewLink").toString();
            if (strDHMUrl.indexOf("/#/") > 0) {
                strDHMUrl = strDHMUrl.substring(0, strDHMUrl.indexOf("/#/"));
            }
            URL urlDHM;
            try {
                urlDHM = new URL(strDHMUrl);
            } catch (MalformedURLException e) {
                throw new RuntimeException(String.format("Cannot parse DHM url '%s' from desired capability 'cloudViewLink'", strDHMUrl));
            }

            hostname = urlDHM.getHost();
            port = urlDHM.getPort();
            isSecure = urlDHM.getProtocol().equalsIgnoreCase("https");
        } else {
            throw new RuntimeException("Capability 'ehmPrefixUrl' or 'cloudViewLink' were not sent by the server. Please check Server version.");
        }
        // Colons in the session id are replaced with underscores, so an id a:b is sent as a_b.
        String sessionID = mDriver.getSessionId().toString().replace(":", "_");

        return new ConnectionInfo(hostname, sessionID, port, urlPrefix, isSecure);
    }

    /**
     * Used by the stop commands. The local destination is the reply's client-file field, checked
     * as an output path; the two-argument overload then downloads the file. Returns that local
     * path, so the caller learns where the file landed.
     */
    private String downloadFileFromExecuteScriptResponse(String json) {
        String clientFilePathLocation = getFieldFromResponse(json, CLIENT_FILE);
        validateOutputPath(clientFilePathLocation);
        downloadFileFromExecuteScriptResponse(json, clientFilePathLocation);

        return clientFilePathLocation;
    }

    /**
     * Reads the remote-file token from the reply and downloads it to the given path, then returns
     * the path unchanged.
     */
    private String downloadFileFromExecuteScriptResponse(String json, String fileOutputPath) {
        String remoteFileRelativePath = getFieldFromResponse(json, REMOTE_FILE);
        downloadFile(remoteFileRelativePath, fileOutputPath);

        return fileOutputPath;
    }

    /**
     * Returns the stored map itself, not a copy, so changes made by a caller stay visible until
     * the next execute replaces the map.
     */
    public Map<String, Object> getLastCommandResultMap() {
        return mLastCommandResultMap;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getVersionWithBuild() {
        return mVersion + "." + mBuild;
    }

    /**
     * Sends the local file over the connection from getConnectionInfo and returns the token it
     * yields. Later scripts name that token, never the local path.
     */
    public String uploadFile(String fileToUploadPath) {
        return FileTransferService.uploadFileToRemoteMachine(new File(fileToUploadPath), getConnectionInfo());
    }

    /**
     * The token is a server-side handle, either returned by uploadFile or read from a reply field.
     * destinationPath is where the bytes are written locally.
     */
    public void downloadFile(String fileToken, String destinationPath) {
        FileTransferService.downloadFileFromRemoteMachine(new DownloadInfo(destinationPath, fileToken), getConnectionInfo());
    }

    /**
     * The output path is validated before the command runs, so a bad path fails without touching
     * the device. The server-side file name is made unique per call with the current time in
     * milliseconds. The reply goes straight to the remote-file download without a status check.
     */
    public void getMonitorsData(String fileOutputPath) {
        validateOutputPath(fileOutputPath);
        String json = (String) mDriver.executeScript("seetest:client.getMonitorsData(\"monitorData_" + new Date().getTime() + ".csv\")");
        downloadFileFromExecuteScriptResponse(json, fileOutputPath);
    }

    /**
     * The order matters: the picture must exist locally, it is uploaded first, and only the
     * returned token, not the local path, appears in the command.
     */
    public void simulateCapture(String picturePath) {
        validatePath(picturePath);
        String fileToken = uploadFile(picturePath);
        execute("seetest:client.simulateCapture(\"" + fileToken + "\"" + ")");
    }

    /**
     * Validates the image, uploads it, then reports using its token. The message follows the token
     * as an escaped, quoted string, and status is added as a bare true or false.
     */
    public void report(String pathOrUrlToImage, String message, boolean status) {
        validatePathOrUrl(pathOrUrlToImage);
        String fileToken = uploadFile(pathOrUrlToImage);
        message = formatStringForExecuteScript(message);
        execute("seetest:client.report(\"" + fileToken + "\",\"" + message + "\"," + status + ")");
    }

    /**
     * Sends all six values as escaped, quoted strings and downloads the reply's remote-file to
     * zipDestination, which is also the return value. Because raw executeScript is used, there is
     * no status check and the last-result map is not updated. A reply without remote-file throws
     * from getFieldFromResponse.
     */
    public String collectSupportData(String zipDestination, String applicationPath, String device, String scenario, String expectedResult, String actualResult) throws Exception {
        validateOutputPath(zipDestination);
        String json = (String) mDriver.executeScript(
            "seetest:client.collectSupportData(" + quotedScriptStrings(zipDestination, applicationPath, device, scenario, expectedResult, actualResult) + ")");
        downloadFile(getFieldFromResponse(json, REMOTE_FILE), zipDestination);
        return zipDestination;
    }

    /**
     * Same flow as the six-argument form, with the two flags added after the strings as bare
     * booleans.
     */
    public String collectSupportData(String zipDestination, String applicationPath, String device, String scenario, String expectedResult, String actualResult, boolean withCloudData, boolean onlyLatestLogs) {
        validateOutputPath(zipDestination);
        String json = (String) mDriver.executeScript(
            "seetest:client.collectSupportData(" + quotedScriptStrings(zipDestination, applicationPath, device, scenario, expectedResult, actualResult) +
                "," + withCloudData + "," + onlyLatestLogs + ")");
        downloadFile(getFieldFromResponse(json, REMOTE_FILE), zipDestination);
        return zipDestination;
    }

    /**
     * The log is saved to whatever local path the reply's client-file field names, and that path
     * is returned.
     */
    public String stopLoggingDevice() {
        String json = (String) mDriver.executeScript("seetest:client.stopLoggingDevice()");
        return downloadFileFromExecuteScriptResponse(json);
    }

    /**
     * Same path handling as stopLoggingDevice: the local destination comes from the reply, not
     * from the caller.
     */
    public String stopCaptureNetworkDump() {
        String json = (String) mDriver.executeScript("seetest:client.stopCaptureNetworkDump()");
        return downloadFileFromExecuteScriptResponse(json);
    }

    /**
     * Downloads the recording the same way but discards the local path.
     */
    public void stopAudioRecording() {
        String json = (String) mDriver.executeScript("seetest:client.stopAudioRecording()");
        downloadFileFromExecuteScriptResponse(json);
    }

    /**
     * Same upload-then-token pattern as simulateCapture: the local audio file must exist, and the
     * command names only its token.
     */
    public void startAudioPlay(String audioFile){
        validatePath(audioFile);
        String fileToken = uploadFile(audioFile);
        execute("seetest:client.startAudioPlay(\"" + fileToken + "\")");
    }

    /**
     * Unlike capture(String), this reads the token from the outFile field and downloads it to
     * outputFilePath. That path is validated before the command is sent.
     */
    public String capture(String outputFilePath, String line){
        validateOutputPath(outputFilePath);
        line = formatStringForExecuteScript(line);
        String json = (String) mDriver.executeScript("seetest:client.capture(\"" + line + "\"" + ")");
        String fileToken = getFieldFromResponse(json, OUT_FILE);
        downloadFile(fileToken, outputFilePath);
        return outputFilePath;
    }

    /**
     * Adapts a java.util.function.Function to the Guava Function type that the other overload
     * takes, so both forms end up in the same wait.
     */
    public <V> V waitUntil(Function<? super WebDriver, V> condition, long timeoutInSeconds) {
        com.google.common.base.Function<? super WebDriver, V> googleFunctionCondition =
                driver -> condition.apply(driver);
        return waitUntil(googleFunctionCondition, timeoutInSeconds);
    }

    /**
     * Opens a steps group captioned with the condition's toString, then polls the condition with
     * WebDriverWait for up to timeoutInSeconds. It returns the first value that is neither null
     * nor false; a timeout throws. stopStepsGroup runs in finally, so the group is closed after a
     * timeout or error too, and even if startStepsGroup itself throws.
     */
    public <V> V waitUntil(com.google.common.base.Function<? super WebDriver, V> condition, long timeoutInSeconds) {
        try {
            startStepsGroup(condition.toString());
            return new WebDriverWait(mDriver, timeoutInSeconds).until(condition);
        } finally {
            stopStepsGroup();
        }
    }


    public void accessibilityActivate() {
        execute("seetest:client.accessibilityActivate()");
    }

    /**
     * The accessibility navigation calls return the reply's text field. The other accessibility
     * commands only need a true status.
     */
    public String accessibilityFocusedElement() {
        return execute("seetest:client.accessibilityFocusedElement()", "text", String.class);
    }

    public String accessibilityMoveNext() {
        return execute("seetest:client.accessibilityMoveNext()", "text", String.class);
    }

    public String accessibilityMovePrevious() {
        return execute("seetest:client.accessibilityMovePrevious()", "text", String.class);
    }

    public void accessibilityStart() {
        execute("seetest:client.accessibilityStart()");
    }

    public void accessibilityStop() {
        execute("seetest:client.accessibilityStop()");
    }

    /**
     * The text goes through formatStringForExecuteScript before it is quoted. Every string
     * parameter of the commands below is handled the same way, so none of them may be null.
     */
    public void activateVoiceAssistance(String text) {
        text = formatStringForExecuteScript(text);
        execute("seetest:client.activateVoiceAssistance(\"" + text + "\"" + ")");
    }

    /**
     * Returns the found field parsed as a boolean. A false status throws in execute instead of
     * returning false, so false here only means the reply's found field was false.
     */
    public boolean addTestProperty(String property, String value) {
        property = formatStringForExecuteScript(property);
        value = formatStringForExecuteScript(value);
        return execute("seetest:client.addTestProperty(\"" + property + "\"" + "," + "\"" + value + "\"" + ")", "found", Boolean.class);
    }

    /**
     * Only a true status is required; nothing is returned.
     */
    public void applicationClearData(String packageName) {
        packageName = formatStringForExecuteScript(packageName);
        execute("seetest:client.applicationClearData(\"" + packageName + "\"" + ")");
    }

    /**
     * Reads found like addTestProperty, after the package name is escaped.
     */
    public boolean applicationClose(String packageName) {
        packageName = formatStringForExecuteScript(packageName);
        return execute("seetest:client.applicationClose(\"" + packageName + "\"" + ")", "found", Boolean.class);
    }

    /**
     * Returns the outFile field as given in the reply; nothing is downloaded.
     */
    public String capture() {
        return execute("seetest:client.capture()", "outFile", String.class);
    }

    /**
     * The line is escaped here as in capture(String, String), which downloads the result as well.
     */
    public String capture(String line) {
        line = formatStringForExecuteScript(line);
        return execute("seetest:client.capture(\"" + line + "\"" + ")", "outFile", String.class);
    }

    /**
     * The rectangle and similarity are added as bare integers in the order x, y, width, height,
     * similarity, after the quoted name.
     */
    public void captureElement(String name, int x, int y, int width, int height, int similarity) {
        name = formatStringForExecuteScript(name);
        execute("seetest:client.captureElement(\"" + name + "\"" + "," + x + "," + y + "," + width + "," + height + "," + similarity + ")");
    }

    public void clearLocation() {
        execute("seetest:client.clearLocation()");
    }

    /**
     * index and clickCount follow the two quoted strings as bare integers. The six-argument
     * overload adds x and y after them.
     */
    public void click(String zone, String element, int index, int clickCount) {
        zone = formatStringForExecuteScript(zone);
        element = formatStringForExecuteScript(element);
        execute("seetest:client.click(\"" + zone + "\"" + "," + "\"" + element + "\"" + "," + index + "," + clickCount + ")");
    }

    public void click(String zone, String element, int index, int clickCount, int x, int y) {
        zone = formatStringForExecuteScript(zone);
        element = formatStringForExecuteScript(element);
        execute("seetest:client.click(\"" + zone + "\"" + "," + "\"" + element + "\"" + "," + index + "," + clickCount + "," + x + "," + y + ")");
    }

    /**
     * Only numbers, added in decimal, so nothing needs escaping.
     */
    public void clickCoordinate(int x, int y, int clickCount) {
        execute("seetest:client.clickCoordinate(" + x + "," + y + "," + clickCount + ")");
    }

    /**
     * Five strings are escaped and quoted and five integers are added bare. In the script, the
     * arguments appear in exactly the same order as the parameters.
     */
    public void clickIn(String zone, String searchElement, int index, String direction, String clickElementZone, String clickElement, int clickElementIndex, int width, int height, int clickCount) {
        zone = formatStringForExecuteScript(zone);
        searchElement = formatStringForExecuteScript(searchElement);
        direction = formatStringForExecuteScript(direction);
        clickElementZone = formatStringForExecuteScript(clickElementZone);
        clickElement = formatStringForExecuteScript(clickElement);
        execute("seetest:client.clickIn(\"" + zone + "\"" + "," + "\"" + searchElement + "\"" + "," + index + "," + "\"" + direction + "\"" + "," + "\"" + clickElementZone + "\"" + "," + "\"" + clickElement + "\"" + "," + clickElementIndex + "," + width + "," + height + "," + clickCount + ")");
    }

    /**
     * The commands from here to closeKeyboard take no arguments and only need a true status.
     */
    public void closeAllApplications() {
        execute("seetest:client.closeAllApplications()");
    }

    public void closeDevice() {
        execute("seetest:client.closeDevice()");
    }

    public void closeDeviceReflection() {
        execute("seetest:client.closeDeviceReflection()");
    }

    public void closeKeyboard() {
        execute("seetest:client.closeKeyboard()");
    }

    /**
     * The comment text is escaped, so line breaks in it are sent as escape sequences rather than
     * breaking the script string.
     */
    public void comment(String comment) {
        comment = formatStringForExecuteScript(comment);
        execute("seetest:client.comment(\"" + comment + "\"" + ")");
    }

    /**
     * The action name is sent as a quoted, escaped string; its allowed values are up to the
     * server.
     */
    public void deviceAction(String action) {
        action = formatStringForExecuteScript(action);
        execute("seetest:client.deviceAction(\"" + action + "\"" + ")");
    }

    /**
     * Both offsets are added bare after the index, and negative values keep their minus sign.
     */
    public void drag(String zone, String element, int index, int xOffset, int yOffset) {
        zone = formatStringForExecuteScript(zone);
        element = formatStringForExecuteScript(element);
        execute("seetest:client.drag(\"" + zone + "\"" + "," + "\"" + element + "\"" + "," + index + "," + xOffset + "," + yOffset + ")");
    }

    /**
     * Five integers in the order start x, start y, end x, end y, time. No escaping is needed.
     */
    public void dragCoordinates(int x1, int y1, int x2, int y2, int time) {
        execute("seetest:client.dragCoordinates(" + x1 + "," + y1 + "," + x2 + "," + y2 + "," + time + ")");
    }

    /**
     * The zone is given once and is followed by the drag pair and then the drop pair, each an
     * escaped string with its index.
     */
    public void dragDrop(String zone, String dragElement, int dragIndex, String dropElement, int dropIndex) {
        zone = formatStringForExecuteScript(zone);
        dragElement = formatStringForExecuteScript(dragElement);
        dropElement = formatStringForExecuteScript(dropElement);
        execute("seetest:client.dragDrop(\"" + zone + "\"" + "," + "\"" + dragElement + "\"" + "," + dragIndex + "," + "\"" + dropElement + "\"" + "," + dropIndex + ")");
    }

    public void drop() {
        execute("seetest:client.drop()");
    }

    /**
     * Returns the text field. The property name is escaped like the locators.
     */
    public String elementGetProperty(String zone, String element, int index, String property) {
        zone = formatStringForExecuteScript(zone);
        element = formatStringForExecuteScript(element);
        property = formatStringForExecuteScript(property);
        return execute("seetest:client.elementGetProperty(\"" + zone + "\"" + "," + "\"" + element + "\"" + "," + index + "," + "\"" + property + "\"" + ")", "text", String.class);
    }

    /**
     * Returns the count field. It arrives as a Double and execute truncates it to an int.
     */
    public int elementGetTableRowsCount(String zone, String tableLocator, int tableIndex, boolean visible) {
        zone = formatStringForExecuteScript(zone);
        tableLocator = formatStringForExecuteScript(tableLocator);
        return execute("seetest:client.elementGetTableRowsCount(\"" + zone + "\"" + "," + "\"" + tableLocator + "\"" + "," + tableIndex + "," + visible + ")", "count", Integer.class);
    }

    /**
     * Returns the text field for the element at the given index.
     */
    public String elementGetText(String zone, String element, int index) {
        zone = formatStringForExecuteScript(zone);
        element = formatStringForExecuteScript(element);
        return execute("seetest:client.elementGetText(\"" + zone + "\"" + "," + "\"" + element + "\"" + "," + index + ")", "text", String.class);
    }

    /**
     * Four locator strings are escaped, then the index and the click flag are added bare.
     */
    public void elementListPick(String listZone, String listLocator, String elementZone, String elementLocator, int index, boolean click) {
        listZone = formatStringForExecuteScript(listZone);
        listLocator = formatStringForExecuteScript(listLocator);
        elementZone = formatStringForExecuteScript(elementZone);
        elementLocator = formatStringForExecuteScript(elementLocator);
        execute("seetest:client.elementListPick(\"" + listZone + "\"" + "," + "\"" + listLocator + "\"" + "," + "\"" + elementZone + "\"" + "," + "\"" + elementLocator + "\"" + "," + index + "," + click + ")");
    }

    /**
     * Same shape as elementListPick but without zones.
     */
    public void elementListSelect(String listLocator, String elementLocator, int index, boolean click) {
        listLocator = formatStringForExecuteScript(listLocator);
        elementLocator = formatStringForExecuteScript(elementLocator);
        execute("seetest:client.elementListSelect(\"" + listLocator + "\"" + "," + "\"" + elementLocator + "\"" + "," + index + "," + click + ")");
    }

    /**
     * Returns the found field as a boolean.
     */
    public boolean elementListVisible(String listLocator, String elementLocator, int index) {
        listLocator = formatStringForExecuteScript(listLocator);
        elementLocator = formatStringForExecuteScript(elementLocator);
        return execute("seetest:client.elementListVisible(\"" + listLocator + "\"" + "," + "\"" + elementLocator + "\"" + "," + index + ")", "found", Boolean.class);
    }

    /**
     * The text to type is escaped like the locators, so a quote in it arrives as backslash-quote.
     */
    public void elementSendText(String zone, String element, int index, String text) {
        zone = formatStringForExecuteScript(zone);
        element = formatStringForExecuteScript(element);
        text = formatStringForExecuteScript(text);
        execute("seetest:client.elementSendText(\"" + zone + "\"" + "," + "\"" + element + "\"" + "," + index + "," + "\"" + text + "\"" + ")");
    }

    /**
     * Returns the text field of the reply, not the value that was set.
     */
    public String elementSetProperty(String zone, String element, int index, String property, String value) {
        zone = formatStringForExecuteScript(zone);
        element = formatStringForExecuteScript(element);
        property = formatStringForExecuteScript(property);
        value = formatStringForExecuteScript(value);
        return execute("seetest:client.elementSetProperty(\"" + zone + "\"" + "," + "\"" + element + "\"" + "," + index + "," + "\"" + property + "\"" + "," + "\"" + value + "\"" + ")", "text", String.class);
    }

    /**
     * The direction is a quoted string; offset and time are bare integers.
     */
    public void elementSwipe(String zone, String element, int index, String direction, int offset, int time) {
        zone = formatStringForExecuteScript(zone);
        element = formatStringForExecuteScript(element);
        direction = formatStringForExecuteScript(direction);
        execute("seetest:client.elementSwipe(\"" + zone + "\"" + "," + "\"" + element + "\"" + "," + index + "," + "\"" + direction + "\"" + "," + offset + "," + time + ")");
    }

    /**
     * Five strings are escaped and six numbers and the click flag are added in parameter order.
     * Returns found.
     */
    public boolean elementSwipeWhileNotFound(String componentZone, String componentElement, String direction, int offset, int swipeTime, String elementfindzone, String elementtofind, int elementtofindindex, int delay, int rounds, boolean click) {
        componentZone = formatStringForExecuteScript(componentZone);
        componentElement = formatStringForExecuteScript(componentElement);
        direction = formatStringForExecuteScript(direction);
        elementfindzone = formatStringForExecuteScript(elementfindzone);
        elementtofind = formatStringForExecuteScript(elementtofind);
        return execute("seetest:client.elementSwipeWhileNotFound(\"" + componentZone + "\"" + "," + "\"" + componentElement + "\"" + "," + "\"" + direction + "\"" + "," + offset + "," + swipeTime + "," + "\"" + elementfindzone + "\"" + "," + "\"" + elementtofind + "\"" + "," + elementtofindindex + "," + delay + "," + rounds + "," + click + ")", "found", Boolean.class);
    }

    /**
     * Returns the text field for the named transaction.
     */
    public String endPerformanceTransaction(String name) {
        name = formatStringForExecuteScript(name);
        return execute("seetest:client.endPerformanceTransaction(\"" + name + "\"" + ")", "text", String.class);
    }

    /**
     * Sends a command with no arguments and only requires a true status.
     */
    public void exit() {
        execute("seetest:client.exit()");
    }

    /**
     * Returns the textArray field, which execute copies from the parsed list into a String array.
     * All four strings are escaped, including the locator strategy and value.
     */
    public String[] findElements(String zone, String parent, String by, String value) {
        zone = formatStringForExecuteScript(zone);
        parent = formatStringForExecuteScript(parent);
        by = formatStringForExecuteScript(by);
        value = formatStringForExecuteScript(value);
        return execute("seetest:client.findElements(\"" + zone + "\"" + "," + "\"" + parent + "\"" + "," + "\"" + by + "\"" + "," + "\"" + value + "\"" + ")", "textArray", String[].class);
    }

    /**
     * The direction is escaped and quoted; the offset is a bare integer.
     */
    public void flick(String direction, int offset) {
        direction = formatStringForExecuteScript(direction);
        execute("seetest:client.flick(\"" + direction + "\"" + "," + offset + ")");
    }

    /**
     * The coordinates come before the quoted direction, the reverse of flickElement's order.
     */
    public void flickCoordinate(int x, int y, String direction) {
        direction = formatStringForExecuteScript(direction);
        execute("seetest:client.flickCoordinate(" + x + "," + y + "," + "\"" + direction + "\"" + ")");
    }

    /**
     * The direction comes last, after the index.
     */
    public void flickElement(String zone, String element, int index, String direction) {
        zone = formatStringForExecuteScript(zone);
        element = formatStringForExecuteScript(element);
        direction = formatStringForExecuteScript(direction);
        execute("seetest:client.flickElement(\"" + zone + "\"" + "," + "\"" + element + "\"" + "," + index + "," + "\"" + direction + "\"" + ")");
    }

    /**
     * Six integers follow the index: duration, force, drag x, drag y and drag duration, in that
     * order.
     */
    public void forceTouch(String zone, String element, int index, int duration, int force, int dragDistanceX, int dragDistanceY, int dragDuration) {
        zone = formatStringForExecuteScript(zone);
        element = formatStringForExecuteScript(element);
        execute("seetest:client.forceTouch(\"" + zone + "\"" + "," + "\"" + element + "\"" + "," + index + "," + duration + "," + force + "," + dragDistanceX + "," + dragDistanceY + "," + dragDuration + ")");
    }

    /**
     * Both overloads return the text field. The second adds releaseClient as a bare boolean.
     */
    public String generateReport() {
        return execute("seetest:client.generateReport()", "text", String.class);
    }

    public String generateReport(boolean releaseClient) {
        return execute("seetest:client.generateReport(" + releaseClient + ")", "text", String.class);
    }

    /**
     * Returns textArray as a String array. All three strings are escaped.
     */
    public String[] getAllValues(String zone, String element, String property) {
        zone = formatStringForExecuteScript(zone);
        element = formatStringForExecuteScript(element);
        property = formatStringForExecuteScript(property);
        return execute("seetest:client.getAllValues(\"" + zone + "\"" + "," + "\"" + element + "\"" + "," + "\"" + property + "\"" + ")", "textArray", String[].class);
    }

    /**
     * Returns the text field as a single string; it is not split into an array.
     */
    public String getAllZonesWithElement(String element) {
        element = formatStringForExecuteScript(element);
        return execute("seetest:client.getAllZonesWithElement(\"" + element + "\"" + ")", "text", String.class);
    }

    /**
     * Both strings are escaped and quoted; the text field is returned.
     */
    public String getApplicationInfo(String bundleId, String key) {
        bundleId = formatStringForExecuteScript(bundleId);
        key = formatStringForExecuteScript(key);
        return execute("seetest:client.getApplicationInfo(\"" + bundleId + "\"" + "," + "\"" + key + "\"" + ")", "text", String.class);
    }

    /**
     * The port arrives as a JSON number, so execute parses it as a double and truncates it: 8080.0
     * gives 8080.
     */
    public int getAvailableAgentPort() {
        return execute("seetest:client.getAvailableAgentPort()", "port", Integer.class);
    }

    /**
     * Same port handling, with the feature name escaped and quoted.
     */
    public int getAvailableAgentPort(String featureName) {
        featureName = formatStringForExecuteScript(featureName);
        return execute("seetest:client.getAvailableAgentPort(\"" + featureName + "\"" + ")", "port", Integer.class);
    }

    /**
     * The array getters from here on read textArray and go through the same List-to-array copy in
     * execute.
     */
    public String[] getBrowserTabIdList() {
        return execute("seetest:client.getBrowserTabIdList()", "textArray", String[].class);
    }

    /**
     * The string getters that follow read the text field and take no arguments unless an escaped
     * key is shown.
     */
    public String getClipboardText() {
        return execute("seetest:client.getClipboardText()", "text", String.class);
    }

    public String getConnectedDevices() {
        return execute("seetest:client.getConnectedDevices()", "text", String.class);
    }

    public String[] getContextList() {
        return execute("seetest:client.getContextList()", "textArray", String[].class);
    }

    public String getCounter(String counterName) {
        counterName = formatStringForExecuteScript(counterName);
        return execute("seetest:client.getCounter(\"" + counterName + "\"" + ")", "text", String.class);
    }

    public String getCurrentActivity() {
        return execute("seetest:client.getCurrentActivity()", "text", String.class);
    }

    public String getCurrentApplicationName() {
        return execute("seetest:client.getCurrentApplicationName()", "text", String.class);
    }

    public String getCurrentBrowserTabId() {
        return execute("seetest:client.getCurrentBrowserTabId()", "text", String.class);
    }

    /**
     * Reads the timeout field as an Integer, truncating the parsed double.
     */
    public int getDefaultTimeout() {
        return execute("seetest:client.getDefaultTimeout()", "timeout", Integer.class);
    }

    public String getDeviceLanguage() {
        return execute("seetest:client.getDeviceLanguage()", "text", String.class);
    }

    public String getDeviceProperty(String key) {
        key = formatStringForExecuteScript(key);
        return execute("seetest:client.getDeviceProperty(\"" + key + "\"" + ")", "text", String.class);
    }

    public String getDeviceRegion() {
        return execute("seetest:client.getDeviceRegion()", "text", String.class);
    }

    public String getDevicesInformation() {
        return execute("seetest:client.getDevicesInformation()", "text", String.class);
    }

    public String[] getDeviceSupportedLanguages() {
        return execute("seetest:client.getDeviceSupportedLanguages()", "textArray", String[].class);
    }

    public String[] getDeviceSupportedRegions() {
        return execute("seetest:client.getDeviceSupportedRegions()", "textArray", String[].class);
    }

    /**
     * Returns the count field, truncated to int in execute.
     */
    public int getElementCount(String zone, String element) {
        zone = formatStringForExecuteScript(zone);
        element = formatStringForExecuteScript(element);
        return execute("seetest:client.getElementCount(\"" + zone + "\"" + "," + "\"" + element + "\"" + ")", "count", Integer.class);
    }

    /**
     * Five escaped strings are interleaved with index, width and height in parameter order.
     * Returns count.
     */
    public int getElementCountIn(String zoneName, String elementSearch, int index, String direction, String elementCountZone, String elementCount, int width, int height) {
        zoneName = formatStringForExecuteScript(zoneName);
        elementSearch = formatStringForExecuteScript(elementSearch);
        direction = formatStringForExecuteScript(direction);
        elementCountZone = formatStringForExecuteScript(elementCountZone);
        elementCount = formatStringForExecuteScript(elementCount);
        return execute("seetest:client.getElementCountIn(\"" + zoneName + "\"" + "," + "\"" + elementSearch + "\"" + "," + index + "," + "\"" + direction + "\"" + "," + "\"" + elementCountZone + "\"" + "," + "\"" + elementCount + "\"" + "," + width + "," + height + ")", "count", Integer.class);
    }

    public String getInstalledApplications() {
        return execute("seetest:client.getInstalledApplications()", "text", String.class);
    }

    public String getLocation() {
        return execute("seetest:client.getLocation()", "text", String.class);
    }

    /**
     * The connection name is escaped and quoted; the found field is returned as a boolean.
     */
    public boolean getNetworkConnection(String connection) {
        connection = formatStringForExecuteScript(connection);
        return execute("seetest:client.getNetworkConnection(\"" + connection + "\"" + ")", "found", Boolean.class);
    }

    public String[] getNVProfiles() {
        return execute("seetest:client.getNVProfiles()", "textArray", String[].class);
    }

    /**
     * Returns textArray. index and wheelIndex are added bare after the two quoted strings.
     */
    public String[] getPickerValues(String zone, String pickerElement, int index, int wheelIndex) {
        zone = formatStringForExecuteScript(zone);
        pickerElement = formatStringForExecuteScript(pickerElement);
        return execute("seetest:client.getPickerValues(\"" + zone + "\"" + "," + "\"" + pickerElement + "\"" + "," + index + "," + wheelIndex + ")", "textArray", String[].class);
    }

    public String[] getRunningApplications() {
        return execute("seetest:client.getRunningApplications()", "textArray", String[].class);
    }

    public String getSimCard() {
        return execute("seetest:client.getSimCard()", "text", String.class);
    }

    /**
     * readyToUse is added as a bare boolean; the result comes from textArray.
     */
    public String[] getSimCards(boolean readyToUse) {
        return execute("seetest:client.getSimCards(" + readyToUse + ")", "textArray", String[].class);
    }

    /**
     * Three strings are escaped and headerIndex, rowIndex, width and height are added bare.
     * Returns the text field.
     */
    @Deprecated
    public String getTableCellText(String zone, String headerElement, int headerIndex, String rowElement, int rowIndex, int width, int height) {
        zone = formatStringForExecuteScript(zone);
        headerElement = formatStringForExecuteScript(headerElement);
        rowElement = formatStringForExecuteScript(rowElement);
        return execute("seetest:client.getTableCellText(\"" + zone + "\"" + "," + "\"" + headerElement + "\"" + "," + headerIndex + "," + "\"" + rowElement + "\"" + "," + rowIndex + "," + width + "," + height + ")", "text", String.class);
    }

    /**
     * Only the zone is sent; the reply's text field is returned.
     */
    public String getText(String zone) {
        zone = formatStringForExecuteScript(zone);
        return execute("seetest:client.getText(\"" + zone + "\"" + ")", "text", String.class);
    }

    /**
     * Four strings are escaped, and the five integers go in parameter order, ending with the x and
     * y offsets.
     */
    public String getTextIn(String zone, String element, int index, String textZone, String direction, int width, int height, int xOffset, int yOffset) {
        zone = formatStringForExecuteScript(zone);
        element = formatStringForExecuteScript(element);
        textZone = formatStringForExecuteScript(textZone);
        direction = formatStringForExecuteScript(direction);
        return execute("seetest:client.getTextIn(\"" + zone + "\"" + "," + "\"" + element + "\"" + "," + index + "," + "\"" + textZone + "\"" + "," + "\"" + direction + "\"" + "," + width + "," + height + "," + xOffset + "," + yOffset + ")", "text", String.class);
    }

    /**
     * The dump type is escaped and quoted; the text field is returned.
     */
    public String getVisualDump(String type) {
        type = formatStringForExecuteScript(type);
        return execute("seetest:client.getVisualDump(\"" + type + "\"" + ")", "text", String.class);
    }

    public void hybridClearCache() {
        execute("seetest:client.hybridClearCache()");
    }

    /**
     * The flags are added in the order cookies first, then cache, as bare booleans.
     */
    public void hybridClearCache(boolean clearCookies, boolean clearCache) {
        execute("seetest:client.hybridClearCache(" + clearCookies + "," + clearCache + ")");
    }

    /**
     * The web view locator is escaped; the index is added bare and the text field is returned.
     */
    public String hybridGetHtml(String webViewLocator, int index) {
        webViewLocator = formatStringForExecuteScript(webViewLocator);
        return execute("seetest:client.hybridGetHtml(\"" + webViewLocator + "\"" + "," + index + ")", "text", String.class);
    }

    /**
     * The script is escaped once, by formatStringForExecuteScript only. runNativeAPICall also runs
     * escapeScript on its script.
     */
    public String hybridRunJavascript(String webViewLocator, int index, String script) {
        webViewLocator = formatStringForExecuteScript(webViewLocator);
        script = formatStringForExecuteScript(script);
        return execute("seetest:client.hybridRunJavascript(\"" + webViewLocator + "\"" + "," + index + "," + "\"" + script + "\"" + ")", "text", String.class);
    }

    /**
     * Four strings are escaped; only the index is bare.
     */
    public void hybridSelect(String webViewLocator, int index, String method, String value, String select) {
        webViewLocator = formatStringForExecuteScript(webViewLocator);
        method = formatStringForExecuteScript(method);
        value = formatStringForExecuteScript(value);
        select = formatStringForExecuteScript(select);
        execute("seetest:client.hybridSelect(\"" + webViewLocator + "\"" + "," + index + "," + "\"" + method + "\"" + "," + "\"" + value + "\"" + "," + "\"" + select + "\"" + ")");
    }

    /**
     * The timeout is added as a bare integer.
     */
    public void hybridWaitForPageLoad(int timeout) {
        execute("seetest:client.hybridWaitForPageLoad(" + timeout + ")");
    }

    /**
     * Only the path text is sent, with no upload, unlike simulateCapture. The flags are bare
     * booleans and found is returned.
     */
    public boolean install(String path, boolean instrument, boolean keepData) {
        path = formatStringForExecuteScript(path);
        return execute("seetest:client.install(\"" + path + "\"" + "," + instrument + "," + keepData + ")", "found", Boolean.class);
    }

    /**
     * The path and all four keystore strings are escaped and quoted in parameter order, with the
     * two flags bare between them. Returns found.
     */
    public boolean installWithCustomKeystore(String path, boolean instrument, boolean keepData, String keystorePath, String keystorePassword, String keyAlias, String keyPassword) {
        path = formatStringForExecuteScript(path);
        keystorePath = formatStringForExecuteScript(keystorePath);
        keystorePassword = formatStringForExecuteScript(keystorePassword);
        keyAlias = formatStringForExecuteScript(keyAlias);
        keyPassword = formatStringForExecuteScript(keyPassword);
        return execute("seetest:client.installWithCustomKeystore(\"" + path + "\"" + "," + instrument + "," + keepData + "," + "\"" + keystorePath + "\"" + "," + "\"" + keystorePassword + "\"" + "," + "\"" + keyAlias + "\"" + "," + "\"" + keyPassword + "\"" + ")", "found", Boolean.class);
    }

    /**
     * Two-string form. The overload below adds the index as a third, bare argument.
     */
    public boolean isElementFound(String zone, String element) {
        zone = formatStringForExecuteScript(zone);
        element = formatStringForExecuteScript(element);
        return execute("seetest:client.isElementFound(\"" + zone + "\"" + "," + "\"" + element + "\"" + ")", "found", Boolean.class);
    }

    public boolean isElementFound(String zone, String element, int index) {
        zone = formatStringForExecuteScript(zone);
        element = formatStringForExecuteScript(element);
        return execute("seetest:client.isElementFound(\"" + zone + "\"" + "," + "\"" + element + "\"" + "," + index + ")", "found", Boolean.class);
    }

    public boolean isFoundIn(String zone, String searchElement, int index, String direction, String elementFindZone, String elementToFind, int width, int height) {
        zone = formatStringForExecuteScript(zone);
        searchElement = formatStringForExecuteScript(searchElement);
        direction = formatStringForExecuteScript(direction);
        elementFindZone = formatStringForExecuteScript(elementFindZone);
        elementToFind = formatStringForExecuteScript(elementToFind);
        return execute("seetest:client.isFoundIn(\"" + zone + "\"" + "," + "\"" + searchElement + "\"" + "," + index + "," + "\"" + direction + "\"" + "," + "\"" + elementFindZone + "\"" + "," + "\"" + elementToFind + "\"" + "," + width + "," + height + ")", "found", Boolean.class);
    }

    /**
     * The options map is inserted through Map.toString, so a map with key k and value 1 appears as
     * {k=1}, unquoted. launchWithOptions sends its options as an escaped quoted string instead.
     */
    public void launch(String applicationIdentifier, Map<String, Object> launchOptions) {
        applicationIdentifier = formatStringForExecuteScript(applicationIdentifier);
        execute("seetest:client.launch(\"" + applicationIdentifier + "\"" + "," + launchOptions + ")");
    }

    /**
     * Both flags are added as bare booleans after the escaped identifier.
     */
    public void launch(String activityURL, boolean instrument, boolean stopIfRunning) {
        activityURL = formatStringForExecuteScript(activityURL);
        execute("seetest:client.launch(\"" + activityURL + "\"" + "," + instrument + "," + stopIfRunning + ")");
    }

    /**
     * The JSON is escaped as a plain string. Its quotes become backslash-quote unless the text
     * already contains a backslash-quote, in which case they are left as they are.
     */
    public void launchWithOptions(String applicationIdentifier, String launchOptionsJSON) {
        applicationIdentifier = formatStringForExecuteScript(applicationIdentifier);
        launchOptionsJSON = formatStringForExecuteScript(launchOptionsJSON);
        execute("seetest:client.launchWithOptions(\"" + applicationIdentifier + "\"" + "," + "\"" + launchOptionsJSON + "\"" + ")");
    }

    /**
     * Same arguments as the six-argument click, sent under a different command name.
     */
    public void longClick(String zone, String element, int index, int clickCount, int x, int y) {
        zone = formatStringForExecuteScript(zone);
        element = formatStringForExecuteScript(element);
        execute("seetest:client.longClick(\"" + zone + "\"" + "," + "\"" + element + "\"" + "," + index + "," + clickCount + "," + x + "," + y + ")");
    }

    /**
     * The multi commands add fingerIndex last, as a bare integer, after the element or coordinate
     * arguments.
     */
    public void multiClick(String zone, String element, int index, int fingerIndex) {
        zone = formatStringForExecuteScript(zone);
        element = formatStringForExecuteScript(element);
        execute("seetest:client.multiClick(\"" + zone + "\"" + "," + "\"" + element + "\"" + "," + index + "," + fingerIndex + ")");
    }

    /**
     * Coordinates and finger index only, so nothing needs escaping.
     */
    public void multiClickCoordinate(int x, int y, int fingerIndex) {
        execute("seetest:client.multiClickCoordinate(" + x + "," + y + "," + fingerIndex + ")");
    }

    /**
     * The x and y offsets come between the index and the finger index.
     */
    public void multiClickOffset(String zone, String element, int index, int x, int y, int fingerIndex) {
        zone = formatStringForExecuteScript(zone);
        element = formatStringForExecuteScript(element);
        execute("seetest:client.multiClickOffset(\"" + zone + "\"" + "," + "\"" + element + "\"" + "," + index + "," + x + "," + y + "," + fingerIndex + ")");
    }

    /**
     * The direction is escaped; offset, time and fingerIndex follow bare.
     */
    public void multiSwipe(String direction, int offset, int time, int fingerIndex) {
        direction = formatStringForExecuteScript(direction);
        execute("seetest:client.multiSwipe(\"" + direction + "\"" + "," + offset + "," + time + "," + fingerIndex + ")");
    }

    /**
     * Same argument layout as multiClick.
     */
    public void multiTouchDown(String zone, String element, int index, int fingerIndex) {
        zone = formatStringForExecuteScript(zone);
        element = formatStringForExecuteScript(element);
        execute("seetest:client.multiTouchDown(\"" + zone + "\"" + "," + "\"" + element + "\"" + "," + index + "," + fingerIndex + ")");
    }

    /**
     * Coordinates and finger index only.
     */
    public void multiTouchDownCoordinate(int x, int y, int fingerIndex) {
        execute("seetest:client.multiTouchDownCoordinate(" + x + "," + y + "," + fingerIndex + ")");
    }

    /**
     * Same layout as multiTouchDown.
     */
    public void multiTouchMove(String zone, String element, int index, int fingerIndex) {
        zone = formatStringForExecuteScript(zone);
        element = formatStringForExecuteScript(element);
        execute("seetest:client.multiTouchMove(\"" + zone + "\"" + "," + "\"" + element + "\"" + "," + index + "," + fingerIndex + ")");
    }

    /**
     * Coordinates and finger index only.
     */
    public void multiTouchMoveCoordinate(int x, int y, int fingerIndex) {
        execute("seetest:client.multiTouchMoveCoordinate(" + x + "," + y + "," + fingerIndex + ")");
    }

    /**
     * Only the finger index is sent.
     */
    public void multiTouchUp(int fingerIndex) {
        execute("seetest:client.multiTouchUp(" + fingerIndex + ")");
    }

    /**
     * The time comes before the finger index.
     */
    public void multiWait(int time, int fingerIndex) {
        execute("seetest:client.multiWait(" + time + "," + fingerIndex + ")");
    }

    /**
     * Sends a command with no arguments and only requires a true status.
     */
    public void openDevice() {
        execute("seetest:client.openDevice()");
    }

    /**
     * Sends the percentage and returns the reply's pixel field, truncated to int: 540.0 gives 540.
     */
    public int p2cx(int percentage) {
        return execute("seetest:client.p2cx(" + percentage + ")", "pixel", Integer.class);
    }

    /**
     * Same conversion as p2cx, reading the same pixel field.
     */
    public int p2cy(int percentage) {
        return execute("seetest:client.p2cy(" + percentage + ")", "pixel", Integer.class);
    }

    /**
     * Sends a command with no arguments and only requires a true status.
     */
    public void performMultiGesture() {
        execute("seetest:client.performMultiGesture()");
    }

    /**
     * All arguments are bare, in the order inside, x, y, radius, horizontal. Returns found.
     */
    public boolean pinch(boolean inside, int x, int y, int radius, boolean horizontal) {
        return execute("seetest:client.pinch(" + inside + "," + x + "," + y + "," + radius + "," + horizontal + ")", "found", Boolean.class);
    }

    /**
     * The form without indices. The overload below adds the click and find indices after their
     * element strings.
     */
    public void pressWhileNotFound(String zone, String elementtoclick, String elementtofind, int timeout, int delay) {
        zone = formatStringForExecuteScript(zone);
        elementtoclick = formatStringForExecuteScript(elementtoclick);
        elementtofind = formatStringForExecuteScript(elementtofind);
        execute("seetest:client.pressWhileNotFound(\"" + zone + "\"" + "," + "\"" + elementtoclick + "\"" + "," + "\"" + elementtofind + "\"" + "," + timeout + "," + delay + ")");
    }

    public void pressWhileNotFound(String zone, String elementtoclick, int elementtoclickindex, String elementtofind, int elementtofindindex, int timeout, int delay) {
        zone = formatStringForExecuteScript(zone);
        elementtoclick = formatStringForExecuteScript(elementtoclick);
        elementtofind = formatStringForExecuteScript(elementtofind);
        execute("seetest:client.pressWhileNotFound(\"" + zone + "\"" + "," + "\"" + elementtoclick + "\"" + "," + elementtoclickindex + "," + "\"" + elementtofind + "\"" + "," + elementtofindindex + "," + timeout + "," + delay + ")");
    }

    /**
     * The status field is read as the return value. execute has already thrown if status was not
     * true, so every normal return is true.
     */
    public boolean reboot(int timeout) {
        return execute("seetest:client.reboot(" + timeout + ")", "status", Boolean.class);
    }

    /**
     * The number is sent as a quoted string, so formatting such as a leading plus reaches the
     * server unchanged.
     */
    public void receiveIncomingCall(String fromNumber, int hangupInSeconds) {
        fromNumber = formatStringForExecuteScript(fromNumber);
        execute("seetest:client.receiveIncomingCall(\"" + fromNumber + "\"" + "," + hangupInSeconds + ")");
    }

    /**
     * Both the number and the message are escaped, so line breaks in the message are sent as
     * escape sequences.
     */
    public void receiveIncomingSMS(String fromNumber, String msg) {
        fromNumber = formatStringForExecuteScript(fromNumber);
        msg = formatStringForExecuteScript(msg);
        execute("seetest:client.receiveIncomingSMS(\"" + fromNumber + "\"" + "," + "\"" + msg + "\"" + ")");
    }

    /**
     * This overload sends no image, so nothing is uploaded. The message is escaped and status is
     * added bare.
     */
    public void report(String message, boolean status) {
        message = formatStringForExecuteScript(message);
        execute("seetest:client.report(\"" + message + "\"" + "," + status + ")");
    }

    /**
     * The command text is escaped and the reply's text field is returned.
     */
    public String run(String command) {
        command = formatStringForExecuteScript(command);
        return execute("seetest:client.run(\"" + command + "\"" + ")", "text", String.class);
    }

    /**
     * The XML is escaped as one string. If it already contains a backslash-quote pair, its quotes
     * are left unescaped.
     */
    public String runLayoutTest(String xml) {
        xml = formatStringForExecuteScript(xml);
        return execute("seetest:client.runLayoutTest(\"" + xml + "\"" + ")", "text", String.class);
    }

    /**
     * The script is escaped twice: first by formatStringForExecuteScript, then by escapeScript,
     * which adds a backslash before every quote, including the ones already escaped. Example:
     * x="1" becomes x=\\"1\\" in the command. Returns the text field.
     */
    public String runNativeAPICall(String zone, String element, int index, String script) {
        zone = formatStringForExecuteScript(zone);
        element = formatStringForExecuteScript(element);
        script = formatStringForExecuteScript(script);
        script = escapeScript(script);
        return execute("seetest:client.runNativeAPICall(\"" + zone + "\"" + "," + "\"" + element + "\"" + "," + index + "," + "\"" + script + "\"" + ")", "text", String.class);
    }

    /**
     * The text is escaped and quoted; nothing is returned.
     */
    public void sendText(String text) {
        text = formatStringForExecuteScript(text);
        execute("seetest:client.sendText(\"" + text + "\"" + ")");
    }

    /**
     * The form without a find index. The overload below adds it before timeout and delay.
     */
    public void sendWhileNotFound(String toSend, String zone, String elementtofind, int timeout, int delay) {
        toSend = formatStringForExecuteScript(toSend);
        zone = formatStringForExecuteScript(zone);
        elementtofind = formatStringForExecuteScript(elementtofind);
        execute("seetest:client.sendWhileNotFound(\"" + toSend + "\"" + "," + "\"" + zone + "\"" + "," + "\"" + elementtofind + "\"" + "," + timeout + "," + delay + ")");
    }

    public void sendWhileNotFound(String toSend, String zone, String elementtofind, int elementtofindindex, int timeout, int delay) {
        toSend = formatStringForExecuteScript(toSend);
        zone = formatStringForExecuteScript(zone);
        elementtofind = formatStringForExecuteScript(elementtofind);
        execute("seetest:client.sendWhileNotFound(\"" + toSend + "\"" + "," + "\"" + zone + "\"" + "," + "\"" + elementtofind + "\"" + "," + elementtofindindex + "," + timeout + "," + delay + ")");
    }

    /**
     * The string setters that follow each escape their argument and only need a true status.
     */
    public void setApplicationTitle(String title) {
        title = formatStringForExecuteScript(title);
        execute("seetest:client.setApplicationTitle(\"" + title + "\"" + ")");
    }

    public void setAuthenticationReply(String reply, int delay) {
        reply = formatStringForExecuteScript(reply);
        execute("seetest:client.setAuthenticationReply(\"" + reply + "\"" + "," + delay + ")");
    }

    public void setClipboardText(String text) {
        text = formatStringForExecuteScript(text);
        execute("seetest:client.setClipboardText(\"" + text + "\"" + ")");
    }

    public void setContext(String context) {
        context = formatStringForExecuteScript(context);
        execute("seetest:client.setContext(\"" + context + "\"" + ")");
    }

    /**
     * Numeric and boolean setters add their value bare, so no escaping is involved.
     */
    public void setDefaultClickDownTime(int downTime) {
        execute("seetest:client.setDefaultClickDownTime(" + downTime + ")");
    }

    /**
     * Returns the reply's timeout field as text after the new value has been sent. The field is read
     * as a number, as getDefaultTimeout reads it.
     */
    public String setDefaultTimeout(int newTimeout) {
        return String.valueOf(execute("seetest:client.setDefaultTimeout(" + newTimeout + ")", "timeout", Integer.class));
    }

    public void setDefaultWebView(String webViewLocator) {
        webViewLocator = formatStringForExecuteScript(webViewLocator);
        execute("seetest:client.setDefaultWebView(\"" + webViewLocator + "\"" + ")");
    }

    public void setDevice(String device) {
        device = formatStringForExecuteScript(device);
        execute("seetest:client.setDevice(\"" + device + "\"" + ")");
    }

    public void setDeviceLanguage(String language) {
        language = formatStringForExecuteScript(language);
        execute("seetest:client.setDeviceLanguage(\"" + language + "\"" + ")");
    }

    public void setDeviceRegion(String region) {
        region = formatStringForExecuteScript(region);
        execute("seetest:client.setDeviceRegion(\"" + region + "\"" + ")");
    }

    public void setDragStartDelay(int delay) {
        execute("seetest:client.setDragStartDelay(" + delay + ")");
    }

    public void setInKeyDelay(int delay) {
        execute("seetest:client.setInKeyDelay(" + delay + ")");
    }

    public void setKeyToKeyDelay(int delay) {
        execute("seetest:client.setKeyToKeyDelay(" + delay + ")");
    }

    /**
     * Latitude and longitude are sent as quoted strings, not numbers, so the caller's text reaches
     * the server unchanged apart from escaping.
     */
    public void setLocation(String latitude, String longitude) {
        latitude = formatStringForExecuteScript(latitude);
        longitude = formatStringForExecuteScript(longitude);
        execute("seetest:client.setLocation(\"" + latitude + "\"" + "," + "\"" + longitude + "\"" + ")");
    }

    public void setMonitorPollingInterval(int timemilli) {
        execute("seetest:client.setMonitorPollingInterval(" + timemilli + ")");
    }

    /**
     * The single-argument form sends no duration. The overload below adds it as a bare integer.
     */
    @Deprecated
    public void setNetworkConditions(String profile) {
        profile = formatStringForExecuteScript(profile);
        execute("seetest:client.setNetworkConditions(\"" + profile + "\"" + ")");
    }

    public void setNetworkConditions(String profile, int duration) {
        profile = formatStringForExecuteScript(profile);
        execute("seetest:client.setNetworkConditions(\"" + profile + "\"" + "," + duration + ")");
    }

    /**
     * The enable flag is added as a bare boolean after the escaped connection name.
     */
    public void setNetworkConnection(String connection, boolean enable) {
        connection = formatStringForExecuteScript(connection);
        execute("seetest:client.setNetworkConnection(\"" + connection + "\"" + "," + enable + ")");
    }

    public void setOcrIgnoreCase(boolean ignoreCase) {
        execute("seetest:client.setOcrIgnoreCase(" + ignoreCase + ")");
    }

    public void setOcrTrainingFilePath(String trainingPath) {
        trainingPath = formatStringForExecuteScript(trainingPath);
        execute("seetest:client.setOcrTrainingFilePath(\"" + trainingPath + "\"" + ")");
    }

    /**
     * Three strings are escaped; index and wheelIndex sit between the element name and the value.
     */
    public void setPickerValues(String zoneName, String elementName, int index, int wheelIndex, String value) {
        zoneName = formatStringForExecuteScript(zoneName);
        elementName = formatStringForExecuteScript(elementName);
        value = formatStringForExecuteScript(value);
        execute("seetest:client.setPickerValues(\"" + zoneName + "\"" + "," + "\"" + elementName + "\"" + "," + index + "," + wheelIndex + "," + "\"" + value + "\"" + ")");
    }

    public void setProjectBaseDirectory(String projectBaseDirectory) {
        projectBaseDirectory = formatStringForExecuteScript(projectBaseDirectory);
        execute("seetest:client.setProjectBaseDirectory(\"" + projectBaseDirectory + "\"" + ")");
    }

    /**
     * Both key and value are escaped and quoted; nothing is returned.
     */
    public void setProperty(String key, String value) {
        key = formatStringForExecuteScript(key);
        value = formatStringForExecuteScript(value);
        execute("seetest:client.setProperty(\"" + key + "\"" + "," + "\"" + value + "\"" + ")");
    }

    public void setRedToBlue(boolean redToBlue) {
        execute("seetest:client.setRedToBlue(" + redToBlue + ")");
    }

    /**
     * All three strings are escaped and the reply's text field is returned.
     */
    public String setReporter(String reporterName, String directory, String testName) {
        reporterName = formatStringForExecuteScript(reporterName);
        directory = formatStringForExecuteScript(directory);
        testName = formatStringForExecuteScript(testName);
        return execute("seetest:client.setReporter(\"" + reporterName + "\"" + "," + "\"" + directory + "\"" + "," + "\"" + testName + "\"" + ")", "text", String.class);
    }

    public void setReportStatus(String testStatus, String message) {
        testStatus = formatStringForExecuteScript(testStatus);
        message = formatStringForExecuteScript(message);
        execute("seetest:client.setReportStatus(\"" + testStatus + "\"" + "," + "\"" + message + "\"" + ")");
    }

    /**
     * Multi-line text such as the stacktrace has its real line breaks and tabs turned into escape
     * sequences, unless it already contains such sequences.
     */
    public void setReportStatus(String testStatus, String message, String stacktrace) {
        testStatus = formatStringForExecuteScript(testStatus);
        message = formatStringForExecuteScript(message);
        stacktrace = formatStringForExecuteScript(stacktrace);
        execute("seetest:client.setReportStatus(\"" + testStatus + "\"" + "," + "\"" + message + "\"" + "," + "\"" + stacktrace + "\"" + ")");
    }

    public void setShowPassImageInReport(boolean showPassImageInReport) {
        execute("seetest:client.setShowPassImageInReport(" + showPassImageInReport + ")");
    }

    public void setShowReport(boolean showReport) {
        execute("seetest:client.setShowReport(" + showReport + ")");
    }

    public void setSimCard(String simCardName) {
        simCardName = formatStringForExecuteScript(simCardName);
        execute("seetest:client.setSimCard(\"" + simCardName + "\"" + ")");
    }

    public void setSpeed(String speed) {
        speed = formatStringForExecuteScript(speed);
        execute("seetest:client.setSpeed(\"" + speed + "\"" + ")");
    }

    /**
     * The status comes first as a bare boolean, followed by the escaped message.
     */
    @Deprecated
    public void setTestStatus(boolean status, String message) {
        message = formatStringForExecuteScript(message);
        execute("seetest:client.setTestStatus(" + status + "," + "\"" + message + "\"" + ")");
    }

    public void setWebAutoScroll(boolean autoScroll) {
        execute("seetest:client.setWebAutoScroll(" + autoScroll + ")");
    }

    public void shake() {
        execute("seetest:client.shake()");
    }

    /**
     * The time is added as a bare integer; the call returns once the reply has a true status.
     */
    public void sleep(int time) {
        execute("seetest:client.sleep(" + time + ")");
    }

    /**
     * Only the path string is sent. stopAudioRecording later downloads the recording using the
     * reply's client-file and remote-file fields.
     */
    public void startAudioRecording(String audioFile) {
        audioFile = formatStringForExecuteScript(audioFile);
        execute("seetest:client.startAudioRecording(\"" + audioFile + "\"" + ")");
    }

    /**
     * The file name is sent as given after escaping. stopCaptureNetworkDump later downloads to the
     * reply's client-file path.
     */
    public void startCaptureNetworkDump(String networkCaptureFile) {
        networkCaptureFile = formatStringForExecuteScript(networkCaptureFile);
        execute("seetest:client.startCaptureNetworkDump(\"" + networkCaptureFile + "\"" + ")");
    }

    /**
     * The path is escaped and sent. stopLoggingDevice later downloads the log and returns its
     * local path.
     */
    public void startLoggingDevice(String path) {
        path = formatStringForExecuteScript(path);
        execute("seetest:client.startLoggingDevice(\"" + path + "\"" + ")");
    }

    public void startMonitor(String packageName) {
        packageName = formatStringForExecuteScript(packageName);
        execute("seetest:client.startMonitor(\"" + packageName + "\"" + ")");
    }

    /**
     * The name is escaped and sent; nothing is returned.
     */
    public void startMultiGesture(String name) {
        name = formatStringForExecuteScript(name);
        execute("seetest:client.startMultiGesture(\"" + name + "\"" + ")");
    }

    public void startPerformanceTransaction(String nVProfile) {
        nVProfile = formatStringForExecuteScript(nVProfile);
        execute("seetest:client.startPerformanceTransaction(\"" + nVProfile + "\"" + ")");
    }

    /**
     * Both strings are escaped and sent in parameter order.
     */
    public void startPerformanceTransactionForApplication(String applicatioName, String nVProfile) {
        applicatioName = formatStringForExecuteScript(applicatioName);
        nVProfile = formatStringForExecuteScript(nVProfile);
        execute("seetest:client.startPerformanceTransactionForApplication(\"" + applicatioName + "\"" + "," + "\"" + nVProfile + "\"" + ")");
    }

    /**
     * Paired with stopStepsGroup. waitUntil calls both around its wait, using the condition's
     * toString as the caption.
     */
    public void startStepsGroup(String caption) {
        caption = formatStringForExecuteScript(caption);
        execute("seetest:client.startStepsGroup(\"" + caption + "\"" + ")");
    }

    public void stopAudioPlay() {
        execute("seetest:client.stopAudioPlay()");
    }

    /**
     * Takes no caption; it only needs a true status.
     */
    public void stopStepsGroup() {
        execute("seetest:client.stopStepsGroup()");
    }

    /**
     * The direction is escaped; offset and time are bare integers.
     */
    public void swipe(String direction, int offset, int time) {
        direction = formatStringForExecuteScript(direction);
        execute("seetest:client.swipe(\"" + direction + "\"" + "," + offset + "," + time + ")");
    }

    /**
     * Three strings are escaped; the numbers and the click flag are added in parameter order.
     * Returns found.
     */
    public boolean swipeWhileNotFound(String direction, int offset, int swipeTime, String zone, String elementtofind, int elementtofindindex, int delay, int rounds, boolean click) {
        direction = formatStringForExecuteScript(direction);
        zone = formatStringForExecuteScript(zone);
        elementtofind = formatStringForExecuteScript(elementtofind);
        return execute("seetest:client.swipeWhileNotFound(\"" + direction + "\"" + "," + offset + "," + swipeTime + "," + "\"" + zone + "\"" + "," + "\"" + elementtofind + "\"" + "," + elementtofindindex + "," + delay + "," + rounds + "," + click + ")", "found", Boolean.class);
    }

    /**
     * The tab id is escaped and quoted, so ids from getBrowserTabIdList can be passed back as they
     * are.
     */
    public void switchToBrowserTab(String tabId) {
        tabId = formatStringForExecuteScript(tabId);
        execute("seetest:client.switchToBrowserTab(\"" + tabId + "\"" + ")");
    }

    /**
     * Both times are bare integers; the reply's found field is returned.
     */
    public boolean syncElements(int silentTime, int timeout) {
        return execute("seetest:client.syncElements(" + silentTime + "," + timeout + ")", "found", Boolean.class);
    }

    /**
     * The single-finger touch commands below add their zone and element as escaped strings and
     * their index or coordinates bare.
     */
    public void touchDown(String zone, String element, int index) {
        zone = formatStringForExecuteScript(zone);
        element = formatStringForExecuteScript(element);
        execute("seetest:client.touchDown(\"" + zone + "\"" + "," + "\"" + element + "\"" + "," + index + ")");
    }

    public void touchDownCoordinate(int x, int y) {
        execute("seetest:client.touchDownCoordinate(" + x + "," + y + ")");
    }

    public void touchMove(String zone, String element, int index) {
        zone = formatStringForExecuteScript(zone);
        element = formatStringForExecuteScript(element);
        execute("seetest:client.touchMove(\"" + zone + "\"" + "," + "\"" + element + "\"" + "," + index + ")");
    }

    public void touchMoveCoordinate(int x, int y) {
        execute("seetest:client.touchMoveCoordinate(" + x + "," + y + ")");
    }

    /**
     * Takes no arguments.
     */
    public void touchUp() {
        execute("seetest:client.touchUp()");
    }

    /**
     * The application string is escaped; found is returned.
     */
    public boolean uninstall(String application) {
        application = formatStringForExecuteScript(application);
        return execute("seetest:client.uninstall(\"" + application + "\"" + ")", "found", Boolean.class);
    }

    /**
     * Returns nothing. A failed check shows only as a non-true status, which execute turns into a
     * RuntimeException.
     */
    public void verifyElementFound(String zone, String element, int index) {
        zone = formatStringForExecuteScript(zone);
        element = formatStringForExecuteScript(element);
        execute("seetest:client.verifyElementFound(\"" + zone + "\"" + "," + "\"" + element + "\"" + "," + index + ")");
    }

    /**
     * Same as verifyElementFound: a failure surfaces only as the exception from execute.
     */
    public void verifyElementNotFound(String zone, String element, int index) {
        zone = formatStringForExecuteScript(zone);
        element = formatStringForExecuteScript(element);
        execute("seetest:client.verifyElementNotFound(\"" + zone + "\"" + "," + "\"" + element + "\"" + "," + index + ")");
    }

    /**
     * Same argument layout as isFoundIn, but returns nothing and relies on the status check alone.
     */
    public void verifyIn(String zone, String searchElement, int index, String direction, String elementFindZone, String elementToFind, int width, int height) {
        zone = formatStringForExecuteScript(zone);
        searchElement = formatStringForExecuteScript(searchElement);
        direction = formatStringForExecuteScript(direction);
        elementFindZone = formatStringForExecuteScript(elementFindZone);
        elementToFind = formatStringForExecuteScript(elementToFind);
        execute("seetest:client.verifyIn(\"" + zone + "\"" + "," + "\"" + searchElement + "\"" + "," + index + "," + "\"" + direction + "\"" + "," + "\"" + elementFindZone + "\"" + "," + "\"" + elementToFind + "\"" + "," + width + "," + height + ")");
    }

    /**
     * The timeout is added as a bare integer.
     */
    public void waitForAudioPlayEnd(int timeout) {
        execute("seetest:client.waitForAudioPlayEnd(" + timeout + ")");
    }

    /**
     * The timeout is bare after the index; found is returned as a boolean.
     */
    public boolean waitForElement(String zone, String element, int index, int timeout) {
        zone = formatStringForExecuteScript(zone);
        element = formatStringForExecuteScript(element);
        return execute("seetest:client.waitForElement(\"" + zone + "\"" + "," + "\"" + element + "\"" + "," + index + "," + timeout + ")", "found", Boolean.class);
    }

    /**
     * Reads the same found field as waitForElement, parsed the same way.
     */
    public boolean waitForElementToVanish(String zone, String element, int index, int timeout) {
        zone = formatStringForExecuteScript(zone);
        element = formatStringForExecuteScript(element);
        return execute("seetest:client.waitForElementToVanish(\"" + zone + "\"" + "," + "\"" + element + "\"" + "," + index + "," + timeout + ")", "found", Boolean.class);
    }
}
