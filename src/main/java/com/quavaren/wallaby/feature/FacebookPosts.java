/*
 * Configures a feature that shows posts from one or more Facebook pages, parsing handles, a post
 * limit, colours and a posting flag from settings once in the constructor. Selecting it opens
 * FacebookPostListFragment unless the detail display type is EXTERNAL, in which case only an error
 * is logged. In a container the same fragment is built, with the sneak-peek flag passed through.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.FacebookPostListFragment;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ParcelCreator")
public class FacebookPosts extends Feature {

    /**
     * Default logo colour passed to getSettingColor for logo_color.
     */
    private static final int FACEBOOK_BLUE = Color.rgb(59, 89, 152);

    private static final String SETTINGS_HANDLES = "handles";
    private static final String SETTINGS_CONTENT_DISPLAY_TYPE = "content_display_type";
    private static final String SETTINGS_LIMIT = "limit";
    private static final String SETTINGS_LOGO_COLOR = "logo_color";
    private static final String SETTINGS_LINK_COLOR = "links_color";
    private static final String SETTINGS_HAS_POSTING = "allow_posting";

    private ArrayList<String> _handles;
    private Feature.DetailDisplayType _contentDisplayType;
    private int _limit;
    private int _logoColor;
    private int _linkColor;
    private boolean _hasPosting;

    public FacebookPosts(int id, @NonNull String name, @NonNull DisplayType displayType, @Nullable String iconUrl,
                         @Nullable List<String> tags, @NonNull String feedUrl, int maxItemsToShow,
                         @NonNull DetailDisplayType detailDisplayType, int reservedGroups,
                         @NonNull JsonObject settings) {
        super(id, name, FeatureType.FACEBOOK_POSTS, displayType, iconUrl, tags, feedUrl, maxItemsToShow,
                detailDisplayType, reservedGroups, settings);

        // handles is one comma-separated string and each piece is trimmed, so "a, b ,c" gives [a,
        // b, c]. Empty pieces in the middle are kept, while split drops trailing empty pieces:
        // "a,,b" gives [a, "", b], and "a,b," gives [a, b].
        String[] handles = getSettingString(SETTINGS_HANDLES).split(",");
        _handles = new ArrayList<>(handles.length);
        for (String handle : handles) {
            _handles.add(handle.trim());
        }
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt(SETTINGS_CONTENT_DISPLAY_TYPE));
        _limit = getSettingInt(SETTINGS_LIMIT);
        _logoColor = getSettingColor(SETTINGS_LOGO_COLOR, FACEBOOK_BLUE);
        // The link colour's default is whatever FeatureColors.getColorOrDefault yields for the
        // feature's foreground colour, with black passed as its fallback.
        _linkColor = getSettingColor(SETTINGS_LINK_COLOR, FeatureColors.getColorOrDefault(getColors().getForeground(), Color.BLACK));
        _hasPosting = getSettingBoolean(SETTINGS_HAS_POSTING);
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface fsi) {
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, FacebookPostListFragment.newInstance(this, false));
        } else {
            Log.e(FacebookPosts.class.getSimpleName(), "Facebook Posts Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(@NonNull Context context, @NonNull FeatureSupportInterface fsi, boolean sneakopeek) {
        return FacebookPostListFragment.newInstance(this, sneakopeek);
    }

    /**
     * Returns the internal list itself rather than a copy, so any change a caller makes alters
     * this feature's handles.
     */
    @NonNull
    public ArrayList<String> getHandles() {
        return _handles;
    }

    public Feature.DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public int getLimit() {
        return _limit;
    }

    public int getLogoColor() {
        return _logoColor;
    }

    public int getLinkColor() {
        return _linkColor;
    }

    public boolean hasPosting() {
        return _hasPosting;
    }
}
