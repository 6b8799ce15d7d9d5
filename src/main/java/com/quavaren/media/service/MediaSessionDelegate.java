package com.quavaren.media.service;

import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;

/**
 * A delegate that can be attached to the session to customize things like search
 */
public abstract class MediaSessionDelegate {

    /**
     * Add any custom actions you want.
     * @param stateBuilder The playback state builder, allowing you to add actions, position, etc.
     */
    public void addCustomActions(PlaybackStateCompat.Builder stateBuilder) {}

    /**
     * Handle one of your custom command
     * @param command The command, set in {@link #addCustomActions(PlaybackStateCompat.Builder)}
     * @param extras Any extras that were sent
     */
    public void onCustomAction(@NonNull String command, Bundle extras) {}

    /**
     * Play the given media ID
     * @param mediaId The id to search with
     * @param extras Bundled extras
     * @return False if you do not know how to search with the id
     */
    public boolean onPlayFromMediaId(String mediaId, Bundle extras) {
        // The default declines. Returning false reports that this media ID was not handled.
        return false;
    }

    /**
     * Perform a voice search
     * @param query The query
     * @param extras Bundled extras
     * @return false if you do not handle search
     */
    public boolean onPlayFromSearch(String query, Bundle extras) {
        // The default declines search. Subclasses override this only when they can turn a query
        // into playback.
        return false;
    }
}
