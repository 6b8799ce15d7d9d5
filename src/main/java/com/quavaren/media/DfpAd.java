package com.quavaren.media;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A DFP ad that the playback service asks the app to show, named by its ad unit.
 */
public class DfpAd {
    private static final String KEY_AD_UNIT = "adUnit";

    @Nullable
    private final String _adUnit;

    public DfpAd(@Nullable String adUnit) {
        _adUnit = adUnit;
    }

    @NonNull
    public static DfpAd fromBundle(@NonNull Bundle bundle) {
        return new DfpAd(bundle.getString(KEY_AD_UNIT));
    }

    @NonNull
    public Bundle toBundle() {
        Bundle bundle = new Bundle(1);
        bundle.putString(KEY_AD_UNIT, _adUnit);
        return bundle;
    }

    @Nullable
    public String getAdUnit() {
        return _adUnit;
    }
}
