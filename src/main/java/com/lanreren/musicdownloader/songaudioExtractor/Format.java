package com.lanreren.musicdownloader.songaudioExtractor;

/**
 * A stream format, known by its itag.
 */
public class Format {

    private final int itag;

    public Format(int itag) {
        this.itag = itag;
    }

    public int getItag() {
        return itag;
    }
}
