/*
 * Declares a feature with no content of its own beyond EmptyFeature. It always reports the
 * SOUNDCLOUD type and exposes the client_id setting, which MediaServiceTest expects to be appended
 * to track stream URLs as a query parameter.
 */
package com.quavaren.wallaby.feature;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * A SoundCloud feature. Its tracks are played with the client id from its settings.
 */
public class SoundCloud extends EmptyFeature {
    private static final String SETTINGS_CLIENT_ID = "client_id";

    public SoundCloud(int id, @NonNull String name, @NonNull DisplayType displayType, @Nullable String iconUrl,
                      @Nullable List<String> tags, @NonNull String feedUrl, int maxItemsToShow,
                      @NonNull DetailDisplayType detailDisplayType, int reservedGroups,
                      @NonNull JsonObject settings) {
        super(id, name, FeatureType.SOUNDCLOUD, displayType, iconUrl, tags, feedUrl, maxItemsToShow,
                detailDisplayType, reservedGroups, settings);
    }

    @Nullable
    public String getClientId() {
        // Read from the settings on each call, so it is null whenever the key is absent.
        return getSettingString(SETTINGS_CLIENT_ID);
    }
}
