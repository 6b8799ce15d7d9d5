package com.quavaren.wallaby.feature;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;

import java.util.List;

/**
 * One feature of the app, as set in the feature configuration. Subclasses read their own settings
 * and decide what selecting them shows.
 */
public abstract class Feature {
    private static final String SETTINGS_COLORS = "colors";

    protected final int _id;
    protected final String _name;
    protected final FeatureType _featureType;
    protected final DisplayType _displayType;
    protected final String _iconUrl;
    protected final List<String> _tags;
    protected final String _feedUrl;
    protected final int _maxItemsToShow;
    protected final DetailDisplayType _detailDisplayType;
    protected final int _reservedGroups;
    protected final JsonObject _settings;
    private final FeatureColors _colors;

    protected Feature(int id, @NonNull String name, @NonNull FeatureType featureType, @NonNull DisplayType displayType,
                      @Nullable String iconUrl, @Nullable List<String> tags, @NonNull String feedUrl, int maxItemsToShow,
                      @NonNull DetailDisplayType detailDisplayType, int reservedGroups, @NonNull JsonObject settings) {
        _id = id;
        _name = name;
        _featureType = featureType;
        _displayType = displayType;
        _iconUrl = iconUrl;
        _tags = tags;
        _feedUrl = feedUrl;
        _maxItemsToShow = maxItemsToShow;
        _detailDisplayType = detailDisplayType;
        _reservedGroups = reservedGroups;
        _settings = settings;
        _colors = new FeatureColors(getSettingObject(SETTINGS_COLORS));
    }

    /**
     * Called when the user selects this feature.
     */
    public abstract void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface fsi);

    /**
     * The content of this feature when another screen holds it.
     *
     * @param sneakPeek true for a short preview of the content
     */
    public abstract Fragment fragmentForContainer(@NonNull Context context, @NonNull FeatureSupportInterface fsi, boolean sneakPeek);

    public int getId() {
        return _id;
    }

    @NonNull
    public String getName() {
        return _name;
    }

    @NonNull
    public String getFeedUrl() {
        return _feedUrl;
    }

    public int getMaxItemsToShow() {
        return _maxItemsToShow;
    }

    @NonNull
    public FeatureColors getColors() {
        return _colors;
    }

    @Nullable
    protected String getSettingString(@NonNull String key) {
        return getSettingString(key, _settings);
    }

    protected int getSettingInt(@NonNull String key) {
        return getSettingInt(key, _settings);
    }

    protected boolean getSettingBoolean(@NonNull String key) {
        return getSettingBoolean(key, _settings);
    }

    protected boolean getSettingBoolean(@NonNull String key, boolean defaultValue) {
        JsonElement element = getSetting(key, _settings);
        return element != null ? element.getAsBoolean() : defaultValue;
    }

    @Nullable
    protected JsonObject getSettingObject(@NonNull String key) {
        return getSettingObject(key, _settings);
    }

    /**
     * Reads a color given as "#RRGGBB" or "#AARRGGBB".
     */
    protected int getSettingColor(@NonNull String key, int defaultColor) {
        String color = getSettingString(key);
        return color != null ? Color.parseColor(color) : defaultColor;
    }

    /**
     * The string under the key, or null when the object or the key is absent.
     */
    @Nullable
    public static String getSettingString(@NonNull String key, @Nullable JsonObject settings) {
        JsonElement element = getSetting(key, settings);
        return element != null ? element.getAsString() : null;
    }

    /**
     * The number under the key, or 0 when the object or the key is absent.
     */
    public static int getSettingInt(@NonNull String key, @Nullable JsonObject settings) {
        JsonElement element = getSetting(key, settings);
        return element != null ? element.getAsInt() : 0;
    }

    /**
     * The flag under the key, or false when the object or the key is absent.
     */
    public static boolean getSettingBoolean(@NonNull String key, @Nullable JsonObject settings) {
        JsonElement element = getSetting(key, settings);
        return element != null && element.getAsBoolean();
    }

    /**
     * The object under the key, or null when the object or the key is absent.
     */
    @Nullable
    public static JsonObject getSettingObject(@NonNull String key, @Nullable JsonObject settings) {
        JsonElement element = getSetting(key, settings);
        return element != null ? element.getAsJsonObject() : null;
    }

    /**
     * A JSON null counts as absent.
     */
    @Nullable
    private static JsonElement getSetting(@NonNull String key, @Nullable JsonObject settings) {
        JsonElement element = settings != null ? settings.get(key) : null;
        return element != null && !element.isJsonNull() ? element : null;
    }

    /**
     * The kind of feature, which decides the class that the configuration creates.
     */
    public enum FeatureType implements EnumConverter<FeatureType, Integer> {
        BUTTON_CONTAINER(1), CALL_PHONE_NUMBER(2), BANNER_AD(3), FACEBOOK_POSTS(4), AUDIO_RSS_FEED(5), SOUNDCLOUD(6);

        private static ReverseEnumMap<FeatureType, Integer> REVERSEMAP = new ReverseEnumMap<>(FeatureType.class);

        private final int _value;

        public static FeatureType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        FeatureType(int value) {
            _value = value;
        }

        @Override
        public Integer convert() {
            return _value;
        }

        @Override
        public FeatureType convert(Integer integer) {
            return REVERSEMAP.get(integer);
        }
    }

    /**
     * How the feature's button is shown.
     */
    public enum DisplayType implements EnumConverter<DisplayType, Integer> {
        STANDARD(0);

        private static ReverseEnumMap<DisplayType, Integer> REVERSEMAP = new ReverseEnumMap<>(DisplayType.class);

        private final int _value;

        public static DisplayType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        DisplayType(int value) {
            _value = value;
        }

        @Override
        public Integer convert() {
            return _value;
        }

        @Override
        public DisplayType convert(Integer integer) {
            return REVERSEMAP.get(integer);
        }
    }

    /**
     * Where the feature's content is shown: inside the app, or handed to another app.
     */
    public enum DetailDisplayType implements EnumConverter<DetailDisplayType, Integer> {
        INTERNAL(0), EXTERNAL(1);

        private static ReverseEnumMap<DetailDisplayType, Integer> REVERSEMAP = new ReverseEnumMap<>(DetailDisplayType.class);

        private final int _value;

        public static DetailDisplayType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        DetailDisplayType(int value) {
            _value = value;
        }

        @Override
        public Integer convert() {
            return _value;
        }

        @Override
        public DetailDisplayType convert(Integer integer) {
            return REVERSEMAP.get(integer);
        }
    }
}
