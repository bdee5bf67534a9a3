package com.torlelin.client.file.transfer;

/**
 * A file to fetch: the token the agent gave for it and the local path to write it to.
 */
public class DownloadInfo {

    final String destinationPath;
    final String fileToken;

    public DownloadInfo(String destinationPath, String fileToken) {
        this.destinationPath = destinationPath;
        this.fileToken = fileToken;
    }
}
