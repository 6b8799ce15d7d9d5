package com.quavaren.stub.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Stand-in for the ad SDK's banner view, which can't be had here. It calls no ad server: it shows
 * the ad unit it was given, and counts its loads.
 */
public class BannerView extends TextView {
    @NonNull
    private final String _description;
    private int _loads;

    /**
     * @param adUnit the ad unit to show
     * @param domain the ad server's domain, where the provider needs one
     * @param dfp whether the ad unit is a DFP one
     */
    public BannerView(@NonNull Context context, @Nullable String adUnit, @Nullable String domain, boolean dfp) {
        super(context);
        _description = "Ad " + adUnit + (domain != null ? " from " + domain : "") + (dfp ? " (DFP)" : "");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(255, 224, 130));
        setTextColor(Color.BLACK);
    }

    /**
     * Loads the next ad.
     */
    public void loadAd() {
        _loads++;
        setText(_description + ", load " + _loads);
    }
}
