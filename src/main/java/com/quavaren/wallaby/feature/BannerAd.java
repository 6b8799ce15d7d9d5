/*
 * Configures a banner advertisement feature from its JSON settings, choosing one of three ad
 * providers by integer code and keeping that provider's nested settings object for later lookups.
 * The constructor reads all top-level values once. The provider-specific getters then read from
 * the stored provider_settings object and return null when the current provider does not use that
 * value. For the link-based provider, getLink fills placeholder tokens in a configured URL
 * template. Selection and container embedding both show BannerAdFragment, but selection refuses an
 * EXTERNAL detail display type and only logs an error.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.BannerAdFragment;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;

import java.util.List;

@SuppressLint("ParcelCreator")
public class BannerAd extends Feature {

    private static final String SETTINGS_CONTENT_DISPLAY_TYPE = "content_display_type";
    private static final String SETTINGS_PROVIDER_TYPE = "provider";
    private static final String SETTINGS_PROVIDER_SETTINGS = "provider_settings";
    private static final String SETTINGS_REFRESH_RATE = "refresh_rate";
    private static final String SETTINGS_HEIGHT = "height";

    private static final String GOOGLE_SETTINGS_DFP = "dfp";
    private static final String GOOGLE_SETTINGS_AD_UNIT = "ad_unit";

    private static final String OPEN_X_SETTINGS_DOMAIN = "domain";
    private static final String OPEN_X_SETTINGS_AD_UNIT = "ad_unit";

    private static final String LIVE_247_SETTINGS_LINK = "full_link";

    /**
     * Placeholder tokens that getLink replaces verbatim inside the link template; the square
     * brackets are part of the text being matched.
     */
    private static final String AD_RANDOM_NUMBER = "[randomNo]";
    private static final String AD_IP_ADDRESS = "[ipaddress]";

    private static final String AD_PLATFORM = "[simpleplatform]";
    private static final String AD_PLATFORM_VALUE = "Android";

    // Ad sizes
    public static String AD_SIZE_320_320 = "320, 320";
    public static String AD_SIZE_300_250 = "300, 250";
    /**
     * Read from content_display_type, which is separate from the detail display type that
     * onSelected checks.
     */
    private Feature.DetailDisplayType _contentDisplayType;
    private AdProvider _adProvider;
    /**
     * Holds the nested provider_settings object; the ad unit, domain, dfp flag and link are all
     * read from it, so which keys matter depends on the provider.
     */
    private JsonObject _providerSettings;
    private int _refreshRate;
    private int _height;

    public BannerAd(int id, @NonNull String name, @NonNull DisplayType displayType, @Nullable String iconUrl,
                    @Nullable List<String> tags, @NonNull String feedUrl, int maxItemsToShow,
                    @NonNull DetailDisplayType detailDisplayType, int reservedGroups,
                    @NonNull JsonObject settings) {
        super(id, name, FeatureType.BANNER_AD, displayType, iconUrl, tags, feedUrl, maxItemsToShow,
                detailDisplayType, reservedGroups, settings);

        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt(SETTINGS_CONTENT_DISPLAY_TYPE));
        _adProvider = AdProvider.getForValue(getSettingInt(SETTINGS_PROVIDER_TYPE));
        _providerSettings = getSettingObject(SETTINGS_PROVIDER_SETTINGS);
        _refreshRate = getSettingInt(SETTINGS_REFRESH_RATE);
        _height = getSettingInt(SETTINGS_HEIGHT);
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface fsi) {
        // An EXTERNAL detail type opens no screen here; the only effect is the logged error.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL)
            fsi.showFeatureFragment(this, BannerAdFragment.newInstance(this));
        else Log.e(BannerAd.class.getSimpleName(), "Banner Ad Feature cannot be used with external detail display type.");
    }

    @Override
    public Fragment fragmentForContainer(@NonNull Context context, @NonNull FeatureSupportInterface fsi, boolean isTab) {
        return BannerAdFragment.newInstance(this);
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public AdProvider getAdProvider() {
        return _adProvider;
    }

    public int getRefreshRate() {
        return _refreshRate;
    }

    /**
     * Without display metrics the raw setting is returned. With them it is multiplied by
     * dm.density and truncated, so 50 at density 2.0 gives 100, and 45 at 1.5 gives 67 (67.5 cut
     * down).
     */
    public int getHeight(@Nullable DisplayMetrics dm) {
        if (dm == null) return _height;
        return (int) (_height * dm.density);
    }

    public boolean isDfp() {
        // The dfp flag matters only for GOOGLE: for any other provider the && short-circuits and
        // false is returned without reading provider settings.
        return _adProvider == AdProvider.GOOGLE && getSettingBoolean(GOOGLE_SETTINGS_DFP, _providerSettings);
    }

    /**
     * GOOGLE and OPEN_X both read the "ad_unit" key from provider_settings. LIVE_247 has no ad
     * unit because it uses a full link instead, and neither has a missing or unknown provider.
     */
    @Nullable
    public String getAdUnit() {
        // Needed because a switch on a null enum reference throws NullPointerException.
        if (_adProvider == null) {
            return null;
        }
        switch (_adProvider) {
            case GOOGLE:
                return getSettingString(GOOGLE_SETTINGS_AD_UNIT, _providerSettings);
            case OPEN_X:
                return getSettingString(OPEN_X_SETTINGS_AD_UNIT, _providerSettings);
            case LIVE_247:
            default:
                return null;
        }
    }

    @Nullable
    public String getDomain() {
        // Only OPEN_X carries a domain; every other provider, or none, gets null.
        if (_adProvider == AdProvider.OPEN_X) {
            return getSettingString(OPEN_X_SETTINGS_DOMAIN, _providerSettings);
        }
        return null;
    }

    public String getLink(String randomNumberString, String ipAddress) {
        // Only LIVE_247 uses a full link template, so null is returned for any other provider.
        if (_adProvider != AdProvider.LIVE_247) {
            return null;
        }

        // Each replace swaps every occurrence of its token, so a template with [randomNo] twice
        // gets the same number in both places. For example, r=[randomNo]&p=[simpleplatform] with
        // "123" becomes r=123&p=Android.
        String ret = getSettingString(LIVE_247_SETTINGS_LINK, _providerSettings);

        //Replace Random Number
        ret = ret.replace(AD_RANDOM_NUMBER, randomNumberString);

        //Replace the IP Address
        ret = ret.replace(AD_IP_ADDRESS, ipAddress);

        //Replace the Platform Name
        ret = ret.replace(AD_PLATFORM, AD_PLATFORM_VALUE);

        return ret;
    }

    /**
     * Integer codes 1 to 3 as stored in the provider setting; lookups by code go through the
     * reverse map built from these values.
     */
    public enum AdProvider implements EnumConverter<AdProvider, Integer> {
        GOOGLE(1), OPEN_X(2), LIVE_247(3);

        private static ReverseEnumMap<AdProvider, Integer> REVERSEMAP = new ReverseEnumMap<>(AdProvider.class);

        private final int _value;

        public static AdProvider getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        AdProvider(int value) {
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
        public AdProvider convert(Integer integer) {
            return REVERSEMAP.get(integer);
        }
    }
}
