package com.quavaren.wallaby.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Audio played before a stream starts, read from the stream's preroll block.
 */
public class Preroll {
    private static final String JSON_AUDIO_URL = "audio_url";

    @Nullable
    private final String _audioUrl;

    public Preroll(@NonNull JsonObject obj) {
        JsonElement element = obj.get(JSON_AUDIO_URL);
        _audioUrl = element != null && !element.isJsonNull() ? element.getAsString() : null;
    }

    /**
     * A preroll is valid when it has audio to play.
     */
    public boolean isValid() {
        return _audioUrl != null && !_audioUrl.isEmpty();
    }

    @Nullable
    public String getAudioUrl() {
        return _audioUrl;
    }
}
