/*
 * Static helpers that upload a local file to a device session and fetch a file back by its token.
 * Both build their URL from a ConnectionInfo and send the request through HttpApiAccessor. A
 * non-200 status is turned into an IOException before the response handler runs. Any IOException
 * comes out as an InternalException of type INTERNAL_ERROR.
 */
package com.torlelin.client.file.transfer;

import com.torlelin.client.HttpApiAccessor;
import com.torlelin.client.InternalException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.util.EntityUtils;

/**
 * Moves files between this machine and a device session over HTTP:
 * POST {prefix}/files/{session}?name={file name} with the bytes answers the file's token;
 * GET {prefix}/files/{session}/{token} answers the bytes.
 */
public final class FileTransferService {

    /**
     * The class has only static methods and is never instantiated.
     */
    private FileTransferService() {
    }

    /**
     * @return the token that names the uploaded file in later commands
     */
    public static String uploadFileToRemoteMachine(File file, ConnectionInfo connectionInfo) {
        // Fails before any network call when the path is missing or is not a regular file, such as
        // a directory; the type USER_INPUT_ERROR marks this as a caller error.
        if (!file.isFile()) {
            throw new InternalException(null, "File '" + file + "' is missing from file system", "USER_INPUT_ERROR");
        }
        // Only the file's name is sent, never its local path.
        HttpPost post = new HttpPost(filesUri(connectionInfo, "?name=" + encode(file.getName())));
        post.setEntity(new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM));
        // A one-element array lets the lambda hand the token back to this method.
        String[] token = new String[1];
        // The body is trimmed so a trailing newline does not become part of the token.
        run(connectionInfo, post, response -> token[0] = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8).trim());
        return token[0];
    }

    public static void downloadFileFromRemoteMachine(DownloadInfo downloadInfo, ConnectionInfo connectionInfo) {
        HttpGet get = new HttpGet(filesUri(connectionInfo, "/" + encode(downloadInfo.fileToken)));
        File destination = new File(downloadInfo.destinationPath);
        run(connectionInfo, get, response -> {
            // Creates any missing parent folders before writing; the null check covers a path with
            // no parent.
            if (destination.getAbsoluteFile().getParentFile() != null) {
                destination.getAbsoluteFile().getParentFile().mkdirs();
            }
            try (InputStream in = response.getEntity().getContent()) {
                // REPLACE_EXISTING overwrites an existing file at the destination.
                Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        });
    }

    private static void run(ConnectionInfo connectionInfo, HttpRequestBase request, HttpApiAccessor.ResponseHandler handler) {
        try {
            // The status is checked before the caller's handler runs, so handlers only ever see a
            // 200 answer.
            new HttpApiAccessor(URI.create(base(connectionInfo)), (String) null).runApiAccess(request, response -> {
                checkStatus(response);
                handler.handle(response);
            });
        } catch (IOException e) {
            throw new InternalException(e, "File transfer failed: " + e.getMessage(), "INTERNAL_ERROR");
        }
    }

    private static void checkStatus(HttpResponse response) throws IOException {
        int status = response.getStatusLine().getStatusCode();
        // Any status other than 200 fails, and the error text carries the body, for example "HTTP
        // 404 ..." followed by the body.
        if (status != 200) {
            throw new IOException("HTTP " + status + " " + EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
        }
    }

    private static String base(ConnectionInfo info) {
        return (info.isSecure ? "https" : "http") + "://" + info.host + (info.port == -1 ? "" : ":" + info.port);
    }

    private static String filesUri(ConnectionInfo info, String rest) {
        String prefix = info.urlPrefix == null ? "" : info.urlPrefix;
        while (prefix.endsWith("/")) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        return base(info) + prefix + "/files/" + encode(info.sessionId) + rest;
    }

    private static String encode(String value) {
        // URLEncoder form-encodes a space as '+', which is replaced with %20 for URL paths, so "my
        // file.txt" becomes "my%20file.txt"; a literal '+' is already %2B and is left alone.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
