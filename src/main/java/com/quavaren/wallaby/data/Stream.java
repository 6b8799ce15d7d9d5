/*
 * Holds the configuration of one playable stream, built either from explicit values or from a Gson
 * JsonObject whose keys are the JSON_ constants below. The JSON constructor reads each key through
 * the static getJson helpers, which fall back to a default when the key is absent. It then builds
 * the nested Preroll and TritonValues and keeps each one only if it reports itself valid. All
 * fields are final, so a Stream never changes after construction; callers read it through getters,
 * and isTritonStream tells whether Triton values are present.
 */
package com.quavaren.wallaby.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Stream {
    /**
     * Top-level keys read by the JSON constructor; a missing key yields the default given there,
     * not an error.
     */
    private static final String JSON_ID = "id";
    private static final String JSON_NAME = "name";
    private static final String JSON_IMAGE_LINK = "image";
    private static final String JSON_IMAGE_SCALE = "image_scale";
    private static final String JSON_STREAM = "stream_hq";
    private static final String JSON_STREAM_LOW = "stream_lq";
    private static final String JSON_STREAM_AAC = "stream_aac_hq";
    private static final String JSON_STREAM_AAC_LOW = "stream_aac_lq";
    private static final String JSON_ALBUM_ART = "pull_art";
    private static final String JSON_PLAYING_DISPLAY = "play_display";
    private static final String JSON_STOPPED_DISPLAY = "stop_display";
    private static final String JSON_METADATA_DELIMITER = "meta_delimiter";
    private static final String JSON_METADATA_ORDER = "meta_order";
    private static final String JSON_SHARE_LINK = "share_link";
    private static final String JSON_PREROLL = "preroll";
    private static final String JSON_TUNE_GENIE = "tune_genie";
    private static final String JSON_EXCLUDE_FROM_AUTO = "exclude_from_auto";
    private static final String JSON_TRITON_VALUES = "triton_values";

    /**
     * Keys inside the triton_values object, read only by the TritonValues constructor.
     */
    private static final String JSON_TRITON_STATION_ID = "station_id_key";
    private static final String JSON_TRITON_BROADCASTER_ID = "broadcaster_id_key";
    private static final String JSON_TRITON_CALL_SIGN = "call_sign_key";
    private static final String JSON_TRITON_APP_ID = "app_id_key";
    private static final String JSON_TRITON_TAP_ID = "tap_id";
    private static final String JSON_TRITON_CMOD_DOMAIN = "cmod_domain";
    private static final String JSON_TRITON_AD_SYNC = "ad_sync";
    private static final String JSON_TRITON_SYNC_SIZE = "sync_size";

    /**
     * The meta_order value meaning artist before title; it is also the default, so a stream
     * without meta_order is treated as artist-first.
     */
    private static final int METADATA_ARTIST_FIRST = 1;

    /**
     * Only this exact image_scale value sets _isImageScaleFill; a missing value or any other
     * string, including a different case such as "Fill", gives false.
     */
    private static final String IMAGE_SCALE_FILL = "fill";

    private final int _id;
    private final String _name;
    private final String _imageLink;
    private final boolean _isImageScaleFill;
    private final String _url;
    private final String _urlLowBandwidth;
    private final String _aacUrl;
    private final String _aacUrlLowBandwidth;
    private final boolean _hasAlbumArt;
    private final String _playingDisplayText;
    private final String _stoppedDisplayText;
    private final String _metadataDelimiter;
    private final boolean _isArtistFirst;
    private final String _alternateShareLink;
    private final Preroll _preroll;
    private final String _tuneGenieLink;
    private final boolean _excludeFromAuto;
    private final TritonValues _tritonValues;

    /**
     * Builds a stream from explicit values; there is no Triton parameter, so streams made here
     * always report isTritonStream as false.
     */
    public Stream(int id, String name, String imageLink, boolean imageScaleFill, String url, String urlLowBandwidth,
                  String aacUrl, String aacUrlLowBandwidth, boolean hasAlbumArt, String playingDisplayText,
                  String stoppedDisplayText, String metadataDelimiter, boolean artistFirst,
                  String alternateShareLink, Preroll preroll, String tuneGenieLink, boolean excludeFromAuto) {
        _id = id;
        _name = name;
        _imageLink = imageLink;
        _isImageScaleFill = imageScaleFill;
        _url = url;
        _urlLowBandwidth = urlLowBandwidth;
        _aacUrl = aacUrl;
        _aacUrlLowBandwidth = aacUrlLowBandwidth;
        _hasAlbumArt = hasAlbumArt;
        _playingDisplayText = playingDisplayText;
        _stoppedDisplayText = stoppedDisplayText;
        _metadataDelimiter = metadataDelimiter;
        _isArtistFirst = artistFirst;
        _alternateShareLink = alternateShareLink;
        _preroll = preroll;
        _tuneGenieLink = tuneGenieLink;
        _excludeFromAuto = excludeFromAuto;
        _tritonValues = null;
    }

    /**
     * Missing keys take defaults: id 0, name, display texts and delimiter "", links and URLs null,
     * flags false. A key holding a JSON null, or a value the Gson accessor cannot convert, makes
     * it throw rather than fall back to the default.
     */
    public Stream(JsonObject obj) {
        _id = getJsonInt(obj, JSON_ID, 0);
        _name = getJsonString(obj, JSON_NAME, "");
        _imageLink = getJsonString(obj, JSON_IMAGE_LINK, null);
        _isImageScaleFill = IMAGE_SCALE_FILL.equals(getJsonString(obj, JSON_IMAGE_SCALE, null));
        _url = getJsonString(obj, JSON_STREAM, null);
        _urlLowBandwidth = getJsonString(obj, JSON_STREAM_LOW, null);
        _aacUrl = getJsonString(obj, JSON_STREAM_AAC, null);
        _aacUrlLowBandwidth = getJsonString(obj, JSON_STREAM_AAC_LOW, null);
        _hasAlbumArt = getJsonBoolean(obj, JSON_ALBUM_ART, false);
        _playingDisplayText = getJsonString(obj, JSON_PLAYING_DISPLAY, "");
        _stoppedDisplayText = getJsonString(obj, JSON_STOPPED_DISPLAY, "");
        _metadataDelimiter = getJsonString(obj, JSON_METADATA_DELIMITER, "");
        // Example: meta_order 1 or absent gives true; meta_order 0 or 2 gives false.
        _isArtistFirst = METADATA_ARTIST_FIRST == getJsonInt(obj, JSON_METADATA_ORDER, METADATA_ARTIST_FIRST);
        _alternateShareLink = getJsonString(obj, JSON_SHARE_LINK, null);
        _tuneGenieLink = getJsonString(obj, JSON_TUNE_GENIE, null);
        _excludeFromAuto = getJsonBoolean(obj, JSON_EXCLUDE_FROM_AUTO, false);

        // The Preroll is constructed first and kept only when its isValid returns true; a missing
        // or invalid preroll object leaves _preroll null, so users of getPreroll must handle null.
        JsonObject jsonObject = getJsonObject(obj, JSON_PREROLL);
        Preroll preroll;
        if (jsonObject != null && (preroll = new Preroll(jsonObject)).isValid()){
            _preroll = preroll;
        } else {
            _preroll = null;
        }

        // The same rule applies to Triton: an object lacking any of the station id, broadcaster id
        // or call sign is dropped, and _tritonValues stays null.
        jsonObject = getJsonObject(obj, JSON_TRITON_VALUES);
        TritonValues tritonValues;
        if (jsonObject != null && (tritonValues = new TritonValues(jsonObject)).isValid()) {
            _tritonValues = tritonValues;
        } else {
            _tritonValues = null;
        }
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public boolean isImageScaleFill() {
        return _isImageScaleFill;
    }

    public String getUrl() {
        return _url;
    }

    public String getUrlLowBandwidth() {
        return _urlLowBandwidth;
    }

    public String getAacUrl() {
        return _aacUrl;
    }

    public String getAacUrlLowBandwidth() {
        return _aacUrlLowBandwidth;
    }

    public boolean isHasAlbumArt() {
        return _hasAlbumArt;
    }

    public String getPlayingDisplayText() {
        return _playingDisplayText;
    }

    public String getStoppedDisplayText() {
        return _stoppedDisplayText;
    }

    public String getMetadataDelimiter() {
        return _metadataDelimiter;
    }

    public boolean isArtistFirst() {
        return _isArtistFirst;
    }

    public String getAlternateShareLink() {
        return _alternateShareLink;
    }

    public Preroll getPreroll() {
        return _preroll;
    }

    public String getTuneGenieLink() {
        return _tuneGenieLink;
    }

    public boolean excludeFromAuto() {
        return _excludeFromAuto;
    }

    /**
     * True only when triton_values was present and valid in the JSON; getTritonValues returns null
     * whenever this is false.
     */
    public boolean isTritonStream() {
        return _tritonValues != null;
    }
    public TritonValues getTritonValues() {
        return _tritonValues;
    }

    /**
     * Shared pattern of the four helpers: only absence of the key selects the default, so an empty
     * string value is returned as is.
     */
    private static String getJsonString(JsonObject obj, String key, String def) {
        JsonElement element = obj.get(key);
        return element != null ? element.getAsString() : def;
    }

    private static int getJsonInt(JsonObject obj, String key, int def) {
        JsonElement element = obj.get(key);
        return element != null ? element.getAsInt() : def;
    }

    private static boolean getJsonBoolean(JsonObject obj, String key, boolean def) {
        JsonElement element = obj.get(key);
        return element != null ? element.getAsBoolean() : def;
    }

    /**
     * Gson throws IllegalStateException here if the key holds something other than an object, such
     * as an array or a string.
     */
    private static JsonObject getJsonObject(JsonObject obj, String key) {
        JsonElement element = obj.get(key);
        return element != null ? element.getAsJsonObject() : null;
    }

    /**
     * Triton identifiers and ad-sync options parsed from the nested triton_values object; the
     * constructor is private, so only Stream's JSON constructor creates instances.
     */
    public static class TritonValues {
        private static final String SYNC_SIZE_BANNER = "banner";
        private static final String SYNC_SIZE_RECTANGLE = "rectangle";
        private static final String SYNC_SIZE_BOTH = "both";

        public final String stationId;
        public final String appId;
        public final String broadcasterId;
        public final String callSign;
        public final String tapId;
        public final String cmodDomain;
        public final boolean adSync;
        private final String syncSize;

        private TritonValues(JsonObject obj) {
            stationId = getJsonString(obj, JSON_TRITON_STATION_ID, null);
            // appId alone has a non-null default, the string "none", and it is not part of the
            // isValid check.
            appId = getJsonString(obj, JSON_TRITON_APP_ID, "none");
            broadcasterId = getJsonString(obj, JSON_TRITON_BROADCASTER_ID, null);
            callSign = getJsonString(obj, JSON_TRITON_CALL_SIGN, null);
            tapId = getJsonString(obj, JSON_TRITON_TAP_ID, null);
            cmodDomain = getJsonString(obj, JSON_TRITON_CMOD_DOMAIN, null);
            adSync = getJsonBoolean(obj, JSON_TRITON_AD_SYNC, false);
            syncSize = getJsonString(obj, JSON_TRITON_SYNC_SIZE, null);
        }

        /**
         * Station id, broadcaster id and call sign are all required; tapId, cmodDomain, appId,
         * adSync and syncSize may be missing.
         */
        public boolean isValid() {
            return stationId != null && broadcasterId != null && callSign != null;
        }

        /**
         * syncSize selects ad sizes: "banner" gives banner only, "rectangle" gives rectangle only,
         * "both" gives both, and null or any other value gives neither.
         */
        public boolean isBannerSize() {
            return SYNC_SIZE_BANNER.equals(syncSize) ||
                    SYNC_SIZE_BOTH.equals(syncSize);
        }

        public boolean isRectangleSize() {
            return SYNC_SIZE_RECTANGLE.equals(syncSize) ||
                    SYNC_SIZE_BOTH.equals(syncSize);
        }
    }
}
