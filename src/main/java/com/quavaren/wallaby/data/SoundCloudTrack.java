package com.quavaren.wallaby.data;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A SoundCloud track. Its stream is fetched with the feature's client id.
 */
public class SoundCloudTrack {
    private static final String PARAM_CLIENT_ID = "client_id";

    @NonNull
    private final String _title;
    @NonNull
    private final String _streamUrl;

    public SoundCloudTrack(@NonNull String title, @NonNull String streamUrl) {
        _title = title;
        _streamUrl = streamUrl;
    }

    @NonNull
    public String getTitle() {
        return _title;
    }

    /**
     * The stream URL with the client id added as a query parameter.
     */
    @NonNull
    public String getStreamUrl(@Nullable String clientId) {
        return Uri.parse(_streamUrl).buildUpon().appendQueryParameter(PARAM_CLIENT_ID, clientId).build().toString();
    }
}
