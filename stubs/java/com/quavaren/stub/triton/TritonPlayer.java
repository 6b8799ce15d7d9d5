package com.quavaren.stub.triton;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Stand-in for Triton Digital's player SDK, which can't be had here. It plays no audio: it takes
 * the station bundle, reports the station as playing or stopped, and hands the cue points that
 * its caller gives it to its listener.
 */
public class TritonPlayer {
    public static final int STATE_STOPPED = 0;
    public static final int STATE_PLAYING = 1;

    /**
     * Receives the player's state changes and cue points.
     */
    public interface Listener {
        void onStateChanged(@NonNull TritonPlayer player, int state);

        void onCuePointReceived(@NonNull TritonPlayer player, @NonNull Bundle cuePoint);
    }

    @NonNull
    private final Bundle _station;
    @Nullable
    private Listener _listener;
    private int _state = STATE_STOPPED;

    /**
     * @param station the station's broadcaster, name and mount, and its targeting parameters
     */
    public TritonPlayer(@NonNull Context context, @NonNull Bundle station) {
        _station = station;
    }

    public void setListener(@Nullable Listener listener) {
        _listener = listener;
    }

    public void play() {
        setState(STATE_PLAYING);
    }

    public void stop() {
        setState(STATE_STOPPED);
    }

    /**
     * The station bundle that the player was given.
     */
    @NonNull
    public Bundle getStation() {
        return _station;
    }

    /**
     * Hands a cue point of the station's ad breaks to the listener.
     */
    public void receiveCuePoint(@NonNull Bundle cuePoint) {
        if (_listener != null) _listener.onCuePointReceived(this, cuePoint);
    }

    private void setState(int state) {
        if (_state != state) {
            _state = state;
            if (_listener != null) _listener.onStateChanged(this, state);
        }
    }
}
