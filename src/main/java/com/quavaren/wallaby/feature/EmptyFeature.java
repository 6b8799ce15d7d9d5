/*
 * Models a feature without content of its own. Whether it is selected alone or embedded in another
 * screen, it yields an EmptyFeatureFragment. Its constructor passes every configuration value
 * unchanged to Feature.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.EmptyFeatureFragment;

import java.util.List;

/**
 * A feature with no content of its own.
 */
public class EmptyFeature extends Feature {

    public EmptyFeature(int id, @NonNull String name, @NonNull FeatureType featureType, @NonNull DisplayType displayType,
                        @Nullable String iconUrl, @Nullable List<String> tags, @NonNull String feedUrl, int maxItemsToShow,
                        @NonNull DetailDisplayType detailDisplayType, int reservedGroups, @NonNull JsonObject settings) {
        super(id, name, featureType, displayType, iconUrl, tags, feedUrl, maxItemsToShow, detailDisplayType,
                reservedGroups, settings);
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface fsi) {
        // When selected alone, the empty screen is handed to the host's showFeatureFragment, which
        // shows it as a full screen.
        fsi.showFeatureFragment(this, EmptyFeatureFragment.newInstance(this));
    }

    @Override
    public Fragment fragmentForContainer(@NonNull Context context, @NonNull FeatureSupportInterface fsi, boolean sneakPeek) {
        // The same empty screen serves both the preview and the full case.
        return EmptyFeatureFragment.newInstance(this);
    }
}
