package com.lanreren.musicdownloader.connect;

/**
 * Base class of the connectors, each of which resolves a video id to a direct audio stream URL.
 */
public class AudioConnector {

    public interface OnConnectionCompleteListener {
        void onConnectionSuccess(String url);

        void onConnectionError(Exception e);
    }
}
