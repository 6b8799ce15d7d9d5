package com.quavaren.wallaby.feature;

/**
 * The live audio player feature. Only its stream quality choice is part of this code.
 */
public final class AudioPlayer {

    private AudioPlayer() {
    }

    /**
     * The stream quality a listener chose. Null stands for automatic.
     */
    public enum StreamQuality {
        HIGH, LOW
    }
}
