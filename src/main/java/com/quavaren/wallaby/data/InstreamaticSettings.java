package com.quavaren.wallaby.data;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

/**
 * The settings of an audio feed's instreamatic block. The voice ad service that reads them is not
 * part of this app, so the block is only kept.
 */
public class InstreamaticSettings {
    @NonNull
    private final JsonObject _settings;

    public InstreamaticSettings(@NonNull JsonObject settings) {
        _settings = settings;
    }
}
