package com.lanreren.musicdownloader.song_android_util.classes;

/**
 * A mutable boolean that anonymous classes and other threads can share.
 */
public class BooleanFlag {

    private volatile boolean value;

    public BooleanFlag(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
