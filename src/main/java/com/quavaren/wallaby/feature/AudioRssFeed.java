/*
 * Describes an RSS feed whose items are audio, reading its extra options from the JSON settings
 * object passed in at construction. The exclude-from-auto flag and the optional Instreamatic block
 * are read once in the constructor. The player type is resolved on the first getPlayerType call
 * and then cached. The auto-play switch is not tied to any one feed: it lives under a fixed key in
 * SharedPreferences behind a pair of static helpers. The content screen is built by handing this
 * feed to AudioRssFeedFragment.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.AudioRssFeedFragment;
import com.quavaren.wallaby.data.InstreamaticSettings;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;

import java.util.List;

@SuppressLint("ParcelCreator")
public class AudioRssFeed extends RssFeed {

    private static final String SETTINGS_AUDIO_OPTIONS = "audio_options";
    private static final String SETTINGS_AUDIO_OPTIONS_PLAYER_TYPE = "player_type";
    private static final String SETTINGS_EXCLUDE_FROM_AUTO = "exclude_from_auto";

    private static final String SETTINGS_INSTREAMATIC = "instreamatic";

    /**
     * Stays null until getPlayerType first runs and then holds the cached result, so later changes
     * to the settings are not picked up.
     */
    private PlayerType _playerType;
    private boolean _excludeFromAuto;

    private final InstreamaticSettings _instreamaticSettings;

    /**
     * The key is fixed rather than built from a feed id, so every audio feed shares one value;
     * false is returned when the key was never written.
     */
    public static boolean isAudioAutoPlayEnabled(@NonNull SharedPreferences preferences) {
        return preferences.getBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", false);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * read in the same process sees the new value right away.
     */
    public static void setAudioAutoPlayEnabled(@NonNull SharedPreferences preferences, boolean enabled) {
        preferences.edit().putBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", enabled).apply();
    }

    AudioRssFeed(int id, @NonNull String name, @NonNull DisplayType displayType, @Nullable String iconUrl,
                 @Nullable List<String> tags, @NonNull String feedUrl, int maxItemsToShow,
                 @NonNull DetailDisplayType detailDisplayType, int reservedGroups,
                 @NonNull JsonObject settings) {
        super(id, name, displayType, iconUrl, tags, feedUrl, maxItemsToShow, detailDisplayType, reservedGroups, settings);
        _excludeFromAuto = getSettingBoolean(SETTINGS_EXCLUDE_FROM_AUTO, false);

        // The Instreamatic block is optional: without the key the field stays null and
        // getInstreamaticSettings returns null, so callers must check before use.
        JsonObject iStreamaticSettings = settings.has(SETTINGS_INSTREAMATIC) ?
                settings.getAsJsonObject(SETTINGS_INSTREAMATIC) : null;
        _instreamaticSettings = iStreamaticSettings != null ? new InstreamaticSettings(iStreamaticSettings) : null;

    }

    @Override
    protected Fragment createContentFragment(boolean sneakopeek) {
        return AudioRssFeedFragment.newInstance(this, sneakopeek);
    }

    public PlayerType getPlayerType() {
        // audio_options is looked up only while no result is cached; when that object is missing
        // the result becomes ERROR.
        if (_playerType == null) {
            JsonObject audioSettings = getSettingObject(SETTINGS_AUDIO_OPTIONS);
            if (audioSettings != null) {
                // player_type is read from inside the nested audio_options object, not from the
                // top-level settings; for example, a stored 2 maps to TOP.
                _playerType = PlayerType.getForValue(getSettingInt(SETTINGS_AUDIO_OPTIONS_PLAYER_TYPE, audioSettings));
            } else {
                _playerType = PlayerType.ERROR;
            }
        }
        return _playerType;
    }

    public boolean excludeFromAuto() {
        return _excludeFromAuto;
    }

    public InstreamaticSettings getInstreamaticSettings() {
        return _instreamaticSettings;
    }

    /**
     * Integer codes stored in the feed settings; getForValue and convert(Integer) both go through
     * the reverse map built from these values, so each code must stay unique.
     */
    public enum PlayerType implements EnumConverter<PlayerType, Integer> {
        ERROR(0), FULLSCREEN(1), TOP(2), BOTTOM(3);

        private static ReverseEnumMap<PlayerType, Integer> REVERSEMAP = new ReverseEnumMap<>(PlayerType.class);

        private final int _value;

        public static PlayerType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        PlayerType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        @Override
        public Integer convert() {
            return _value;
        }

        @Override
        public PlayerType convert(Integer integer) {
            return REVERSEMAP.get(integer);
        }
    }

}
