package com.lanreren.musicdownloader.connect;

import android.content.Context;

import com.lanreren.musicdownloader.song_android_util.classes.BooleanFlag;
import com.lanreren.musicdownloader.songaudioExtractor.JiAudioExtractor;
import com.lanreren.musicdownloader.songaudioExtractor.RemoteFile;
import com.lanreren.musicdownloader.songaudioExtractor.VideoMeta;

import java.util.List;

/**
 * Same as M4AAudioConnector, but chooses among a different set of itags.
 */
public class OPUSAudioConnector extends AudioConnector {

    public static void tryConnectAudio(Context context, final String videoId, final OnConnectionCompleteListener listener) {

        final BooleanFlag isCompleted = new BooleanFlag(false);
        JiAudioExtractor jiExtractor = new JiAudioExtractor(context) {
            @Override
            protected void onExtractionComplete(List<RemoteFile> remoteFileList, VideoMeta videoMeta) {
                // Itags are tried in the order 251, 171, 250, 249; the first one present in the
                // list is used.
                RemoteFile opusFile = findFormat(remoteFileList, 251);
                if (opusFile == null) {
                    opusFile = findFormat(remoteFileList, 171);
                }
                if (opusFile == null) {
                    opusFile = findFormat(remoteFileList, 250);
                }
                if (opusFile == null) {
                    opusFile = findFormat(remoteFileList, 249);
                }

                // Once a JS evaluator exception has been reported, the extraction result is
                // dropped so the listener is not told twice.
                if (!isCompleted.getValue()) {
                    if (opusFile == null) {
                        listener.onConnectionError(new Exception("not_suitable_format_found"));
                    } else {
                        listener.onConnectionSuccess(opusFile.getUrl());
                    }
                }
            }
        };

        jiExtractor.setOnJsEvaluatorExceptionListener(new JiAudioExtractor.onJsEvaluatorExceptionListener() {
            @Override
            public void onJsEvaluatorException(Exception ex) {
                isCompleted.setValue(true);
                listener.onConnectionError(ex);
            }
        });

        // Errors thrown synchronously by connect reach the same error callback as the asynchronous
        // ones.
        try{
            jiExtractor.connect(videoId);
        }catch (Exception e){
            listener.onConnectionError(e);
        }
    }

    /**
     * Returns the first file whose format has the given itag, or null when none matches or the
     * list is empty.
     */
    private static RemoteFile findFormat(List<RemoteFile> remoteFileList, int itag){
        for (RemoteFile remoteFile : remoteFileList){
            if (remoteFile.getFormat().getItag() == itag){
                return remoteFile;
            }
        }
        return null;
    }

}
