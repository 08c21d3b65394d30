package com.lanreren.musicdownloader.songaudioExtractor;

/**
 * The video's id and title as its watch page gives them.
 */
public class VideoMeta {

    private final String videoId;
    private final String title;

    public VideoMeta(String videoId, String title) {
        this.videoId = videoId;
        this.title = title;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }
}
