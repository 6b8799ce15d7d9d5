/*
 * Turns one JSON entry of the feature configuration into a Feature subclass. create reads every
 * common field through Feature's setting helpers and fills in defaults for a missing feed URL or
 * settings object. It then switches on the decoded FeatureType and calls the matching constructor
 * with the same ten arguments. An entry with no name, an unknown type number, or a type the switch
 * doesn't handle is logged and gives null, so callers must skip null results.
 */
package com.quavaren.wallaby.feature;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates features from their entries in the feature configuration.
 */
public final class FeatureFactory {
    private static final String TAG = "FeatureFactory";

    private static final String JSON_ID = "id";
    public static final String JSON_PARENT_ID = "parent_id";
    private static final String JSON_NAME = "name";
    private static final String JSON_TYPE = "type";
    private static final String JSON_DISPLAY_TYPE = "display_type";
    private static final String JSON_ICON = "icon";
    private static final String JSON_TAGS = "tags";
    private static final String JSON_FEED_URL = "feed_url";
    private static final String JSON_MAX_ITEMS = "max_items";
    private static final String JSON_DETAIL_DISPLAY_TYPE = "detail_display_type";
    private static final String JSON_RESERVED_GROUPS = "reserved_groups";
    private static final String JSON_SETTINGS = "settings";

    private FeatureFactory() {
    }

    /**
     * The feature of the entry, or null for a type that the app does not make.
     */
    @Nullable
    public static Feature create(@NonNull JsonObject obj) {
        int id = Feature.getSettingInt(JSON_ID, obj);
        String name = Feature.getSettingString(JSON_NAME, obj);
        // getForValue gives null for a number that names no FeatureType; that null is only checked
        // below, after every other field has been read, so errors from malformed fields surface
        // first.
        Feature.FeatureType type = Feature.FeatureType.getForValue(Feature.getSettingInt(JSON_TYPE, obj));
        Feature.DisplayType displayType = Feature.DisplayType.getForValue(Feature.getSettingInt(JSON_DISPLAY_TYPE, obj));
        String iconUrl = Feature.getSettingString(JSON_ICON, obj);
        List<String> tags = null;
        // The has check makes an absent tags key leave tags null rather than an empty list. Gson's
        // getAsJsonArray throws if the key holds something other than an array.
        JsonArray tagArray = obj.has(JSON_TAGS) ? obj.getAsJsonArray(JSON_TAGS) : null;
        if (tagArray != null) {
            tags = new ArrayList<>(tagArray.size());
            for (JsonElement tag : tagArray) {
                // Each tag must be a JSON primitive; Gson's getAsString throws for an object or
                // array element.
                tags.add(tag.getAsString());
            }
        }
        String feedUrl = Feature.getSettingString(JSON_FEED_URL, obj);
        // The subclass constructors take feedUrl as non-null, so a missing key becomes an empty
        // string.
        if (feedUrl == null) feedUrl = "";
        int maxItems = Feature.getSettingInt(JSON_MAX_ITEMS, obj);
        Feature.DetailDisplayType detailDisplayType
                = Feature.DetailDisplayType.getForValue(Feature.getSettingInt(JSON_DETAIL_DISPLAY_TYPE, obj));
        int reservedGroups = Feature.getSettingInt(JSON_RESERVED_GROUPS, obj);
        JsonObject settings = Feature.getSettingObject(JSON_SETTINGS, obj);
        // Likewise an empty object, so a feature can query its settings without a null check.
        if (settings == null) settings = new JsonObject();

        // Both failures share one log message; the id in it may be whatever getSettingInt yields
        // for a missing id.
        if (type == null || name == null) {
            Log.e(TAG, "Feature " + id + " has no name or a type that the app does not make.");
            return null;
        }
        // Only five FeatureType values are made here. Any other value, such as SOUNDCLOUD, falls
        // to default, so a SoundCloud feature has to be built by calling its constructor, as
        // MediaServiceTest does.
        switch (type) {
            case BUTTON_CONTAINER:
                return new ButtonContainer(id, name, displayType, iconUrl, tags, feedUrl, maxItems, detailDisplayType, reservedGroups, settings);
            case CALL_PHONE_NUMBER:
                return new CallPhoneNumber(id, name, displayType, iconUrl, tags, feedUrl, maxItems, detailDisplayType, reservedGroups, settings);
            case BANNER_AD:
                return new BannerAd(id, name, displayType, iconUrl, tags, feedUrl, maxItems, detailDisplayType, reservedGroups, settings);
            case FACEBOOK_POSTS:
                return new FacebookPosts(id, name, displayType, iconUrl, tags, feedUrl, maxItems, detailDisplayType, reservedGroups, settings);
            case AUDIO_RSS_FEED:
                return new AudioRssFeed(id, name, displayType, iconUrl, tags, feedUrl, maxItems, detailDisplayType, reservedGroups, settings);
            default:
                Log.e(TAG, "Feature " + id + " has a type that the app does not make: " + type);
                return null;
        }
    }
}
