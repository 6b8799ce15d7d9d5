/*
 * Configures a container feature that shows its child features as buttons in a list layout, a tile
 * layout, or both, driven by optional list_view and tile_view settings objects. The constructor
 * first decides which layout shows first. It then turns each layout object that is present into an
 * immutable holder recording text placement, image placement and scaling. The full fragment is
 * built with the features that the support interface reports under this feature's id as parent,
 * while a sneak-peek container gets an empty placeholder fragment instead.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.ButtonContainerFragment;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;

import java.util.List;

@SuppressLint("ParcelCreator")
public class ButtonContainer extends Feature {

    private static final String SETTINGS_DEFAULT_VIEW = "default_view";
    private static final String SETTINGS_LIST_VIEW = "list_view";
    private static final String SETTINGS_TILE_VIEW = "tile_view";
    private static final String SETTINGS_TILE_SQUARE = "tile_view_square";

    private static final String SETTINGS_TITLE_PLACE = "title_place";
    private static final String SETTINGS_IMAGE_PLACE = "image_place";
    private static final String SETTINGS_IMAGE_SCALE = "image_scale";
    private static final String SETTINGS_ROW_HEIGHT = "row_height";
    private static final String SETTINGS_SOFTEN_OVERLAY = "soften_overlay";

    private static final String SCALE_FILL = "fill";

    private boolean _isListViewDefault;
    private int _rowHeight;
    private boolean _softenOverlay;
    private boolean _tileViewSquare;

    private ListViewSettings _listViewSettings;
    private TileViewSettings _tileViewSettings;

    public ButtonContainer(int id, @NonNull String name, @NonNull DisplayType displayType, @Nullable String iconUrl,
                           @Nullable List<String> tags, @NonNull String feedUrl, int maxItemsToShow,
                           @NonNull DetailDisplayType detailDisplayType, int reservedGroups,
                           @NonNull JsonObject settings) {
        super(id, name, FeatureType.BUTTON_CONTAINER, displayType, iconUrl, tags, feedUrl, maxItemsToShow,
                detailDisplayType, reservedGroups, settings);

        JsonObject listViewObject = getSettingObject(SETTINGS_LIST_VIEW);
        JsonObject tileViewObject = getSettingObject(SETTINGS_TILE_VIEW);
        // default_view states a preference but never picks a layout that is missing. With
        // default_view "tile_view" and no tile_view object, list view is still the default; with
        // "list_view" and no list_view object, tile view is the default.
        String defaultView = getSettingString(SETTINGS_DEFAULT_VIEW);
        if (defaultView == null) {
            // Defaults to list view if it is defined or else tile view
            _isListViewDefault = listViewObject != null;
        } else {
            // Any value other than "list_view", not only "tile_view", falls to the else branch and
            // prefers tiles.
            if (SETTINGS_LIST_VIEW.equals(defaultView)) {
                // Default to list view if it is defined or else tile view
                _isListViewDefault = listViewObject != null;
            } else {
                // Default to tile view if it is defined or else list view
                _isListViewDefault = tileViewObject == null;
            }
        }

        // Positions are looked up only when their keys exist, so a missing key gives a null
        // position, which the holder records as no text or no image. Scaling is fill only when
        // image_scale equals "fill" exactly, and a missing value compares false.
        if (listViewObject != null) {
            _listViewSettings = new ListViewSettings(
                    listViewObject.has(SETTINGS_TITLE_PLACE) ? Position.getForValue(getSettingString(SETTINGS_TITLE_PLACE, listViewObject)) : null,
                    listViewObject.has(SETTINGS_IMAGE_PLACE) ? Position.getForValue(getSettingString(SETTINGS_IMAGE_PLACE, listViewObject)) : null,
                    SCALE_FILL.equals(getSettingString(SETTINGS_IMAGE_SCALE, listViewObject))
            );
        }

        if (tileViewObject != null) {
            // A tile has an image only when image_scale is present. Without that key the
            // one-argument constructor sets hasImage to false, so image_scale also acts as the
            // switch for tile images.
            if (tileViewObject.has(SETTINGS_IMAGE_SCALE)) {
                _tileViewSettings = new TileViewSettings(
                        tileViewObject.has(SETTINGS_TITLE_PLACE) ? Position.getForValue(getSettingString(SETTINGS_TITLE_PLACE, tileViewObject)) : null,
                        SCALE_FILL.equals(getSettingString(SETTINGS_IMAGE_SCALE, tileViewObject))
                );
            } else {
                _tileViewSettings = new TileViewSettings(tileViewObject.has(SETTINGS_TITLE_PLACE) ? Position.getForValue(getSettingString(SETTINGS_TITLE_PLACE, tileViewObject)) : null);
            }
        }

        _rowHeight = getSettingInt(SETTINGS_ROW_HEIGHT);
        _softenOverlay = getSettingBoolean(SETTINGS_SOFTEN_OVERLAY);
        // Tiles are square unless tile_view_square says otherwise, because true is passed as the
        // default here, unlike the row height and overlay reads above.
        _tileViewSquare = getSettingBoolean(SETTINGS_TILE_SQUARE, true);
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface fsi) {
        // With an EXTERNAL detail type only an error is logged and no screen opens.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL)
            fsi.showFeatureFragment(this, prepareFragment(fsi));
        else
            Log.e(ButtonContainer.class.getSimpleName(), "Button Container Feature cannot be used with external detail display type.");
    }

    @Override
    public Fragment fragmentForContainer(@NonNull Context context, @NonNull FeatureSupportInterface fsi, boolean sneakopeek) {
        // A sneak-peek container gets a placeholder, so the child feature list is not fetched for
        // it.
        if (sneakopeek) {
            return EmptyFeatureFragment.newInstance(this);
        } else {
            return prepareFragment(fsi);
        }
    }

    public boolean isListViewDefault() {
        return _isListViewDefault;
    }

    @Nullable
    public ListViewSettings getListViewSettings() {
        return _listViewSettings;
    }

    @Nullable
    public TileViewSettings getTileViewSettings() {
        return _tileViewSettings;
    }

    /**
     * True only when a list_view object was present in the settings; hasTileView mirrors this for
     * tile_view.
     */
    public boolean hasListView() {
        return _listViewSettings != null;
    }

    public boolean hasTileView() {
        return _tileViewSettings != null;
    }

    public int getRowHeight() {
        return _rowHeight;
    }

    /**
     * Returns the soften_overlay setting under a gradient name; both names refer to the same flag.
     */
    public boolean isOverlayGradient() {
        return _softenOverlay;
    }

    public boolean isTileViewSquare() {
        return _tileViewSquare;
    }

    @NonNull
    private ButtonContainerFragment prepareFragment(@NonNull FeatureSupportInterface fsi) {
        // Children are looked up by this feature's id each time a fragment is prepared, so the
        // list reflects the support interface's contents at that moment.
        return ButtonContainerFragment.newInstance(this, fsi.getFeaturesWithParent(_id));
    }

    /**
     * String codes as they appear in title_place and image_place; for example, "center" maps to
     * CENTER through the reverse map.
     */
    public enum Position implements EnumConverter<Position, String> {
        LEFT("left"), CENTER("center"), RIGHT("right");

        private static ReverseEnumMap<Position, String> REVERSEMAP = new ReverseEnumMap<>(Position.class);

        private final String _value;

        public static Position getForValue(@Nullable String value) {
            return REVERSEMAP.get(value);
        }

        Position(@NonNull String value) {
            _value = value;
        }

        @NonNull
        public String getValue() {
            return _value;
        }

        @Override
        public String convert() {
            return _value;
        }

        @Override
        public Position convert(String s) {
            return REVERSEMAP.get(s);
        }
    }

    /**
     * Tile button layout. The two-argument constructor is for tiles that show an image; the
     * one-argument constructor is for tiles without one, with scaling forced off.
     */
    public static class TileViewSettings {

        @Nullable
        public final Position textPosition;
        public final boolean hasText;
        public final boolean hasImage;
        public final boolean isScaleFill;

        public TileViewSettings(@Nullable Position textPos, boolean fill) {
            textPosition = textPos;
            hasText = textPos != null;
            hasImage = true;
            isScaleFill = fill;
        }

        public TileViewSettings(@Nullable Position textPos) {
            textPosition = textPos;
            hasText = textPos != null;
            hasImage = false;
            isScaleFill = false;
        }
    }

    /**
     * List row layout: text and image each count as present only when their position is non-null.
     */
    public static class ListViewSettings {

        @Nullable
        public final Position textPosition;
        public final boolean hasText;
        @Nullable
        public final Position imagePosition;
        public final boolean hasImage;
        public final boolean isScaleFill;

        public ListViewSettings(@Nullable Position textPos, @Nullable Position imagePos, boolean fill) {
            textPosition = textPos;
            hasText = textPos != null;
            imagePosition = imagePos;
            hasImage = imagePos != null;
            isScaleFill = fill;
        }
    }
}
