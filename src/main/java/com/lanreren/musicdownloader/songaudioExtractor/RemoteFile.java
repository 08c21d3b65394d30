package com.lanreren.musicdownloader.songaudioExtractor;

/**
 * One stream of a video: its format and the URL that serves it.
 */
public class RemoteFile {

    private final Format format;
    private final String url;

    public RemoteFile(Format format, String url) {
        this.format = format;
        this.url = url;
    }

    public Format getFormat() {
        return format;
    }

    public String getUrl() {
        return url;
    }
}
