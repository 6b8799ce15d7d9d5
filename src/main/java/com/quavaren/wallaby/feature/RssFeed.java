/*
 * Loads and parses an RSS feed for audio features. loadItems opens the feed URL on a worker
 * thread, hands a pull parser with namespace processing off to parseItems, and returns one
 * FeedItem for each item that has an enclosure URL. The same pass records the channel's image in a
 * volatile field that getDefaultImage reads from other threads. Which item tag holds the title is
 * configurable through settings and kept together with its HTML flag in a TitleTag. Selecting the
 * feature and embedding it in a container both get their screen from the subclass's
 * createContentFragment.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A feature whose content is the RSS 2.0 feed at its feed URL.
 */
public abstract class RssFeed extends Feature {
    private static final String SETTINGS_TITLE_TAG = "title_tag";
    private static final String SETTINGS_TITLE_IS_HTML = "title_is_html";
    private static final String DEFAULT_TITLE_TAG = "title";

    private static final String TAG_ITEM = "item";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_IMAGE_URL = "url";
    private static final String TAG_ENCLOSURE = "enclosure";
    private static final String TAG_ITUNES_IMAGE = "itunes:image";

    private final TitleTag _titleTag;
    /**
     * Volatile because parseItems writes it on the worker thread while screens may read it on
     * another. It is null until the first load finishes, and also after a load that finds no
     * channel image.
     */
    @Nullable
    private volatile String _defaultImage;

    RssFeed(int id, @NonNull String name, @NonNull DisplayType displayType, @Nullable String iconUrl,
            @Nullable List<String> tags, @NonNull String feedUrl, int maxItemsToShow,
            @NonNull DetailDisplayType detailDisplayType, int reservedGroups,
            @NonNull JsonObject settings) {
        // Every subclass reports AUDIO_RSS_FEED as its type; the constructor takes no type
        // argument.
        super(id, name, FeatureType.AUDIO_RSS_FEED, displayType, iconUrl, tags, feedUrl, maxItemsToShow,
                detailDisplayType, reservedGroups, settings);
        String titleTag = getSettingString(SETTINGS_TITLE_TAG);
        // With no title_tag setting, an item's <title> is read; the HTML flag comes from
        // title_is_html.
        _titleTag = new TitleTag(titleTag != null ? titleTag : DEFAULT_TITLE_TAG, getSettingBoolean(SETTINGS_TITLE_IS_HTML));
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface fsi) {
        // Selection always asks for the fragment with sneakPeek false; containers pass their own
        // flag through fragmentForContainer.
        fsi.showFeatureFragment(this, createContentFragment(false));
    }

    @Override
    public Fragment fragmentForContainer(@NonNull Context context, @NonNull FeatureSupportInterface fsi, boolean sneakPeek) {
        return createContentFragment(sneakPeek);
    }

    /**
     * The screen that shows the feed's items.
     */
    protected abstract Fragment createContentFragment(boolean sneakPeek);

    @NonNull
    public TitleTag getTitleTag() {
        return _titleTag;
    }

    /**
     * The feed's own image, known once the feed is read. Items without an image of their own show
     * it.
     */
    @Nullable
    public String getDefaultImage() {
        return _defaultImage;
    }

    /**
     * Reads the feed from its feed URL. Items without an enclosure have nothing to play and are
     * left out.
     */
    @WorkerThread
    @NonNull
    public List<FeedItem> loadItems() throws IOException {
        // try-with-resources closes the stream even when parsing throws. Parser errors are
        // rethrown as IOException with the feed URL, so callers handle a single exception type.
        try (InputStream in = new URL(_feedUrl).openStream()) {
            XmlPullParser parser = Xml.newPullParser();
            // Tags are matched by their prefixed names, such as itunes:image.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the pull parser work out the encoding from the XML declaration
            // or the stream itself.
            parser.setInput(in, null);
            return parseItems(parser);
        } catch (XmlPullParserException e) {
            throw new IOException("Invalid feed " + _feedUrl, e);
        }
    }

    @NonNull
    private List<FeedItem> parseItems(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
        List<FeedItem> items = new ArrayList<>();
        boolean inItem = false;
        boolean inChannelImage = false;
        String title = null, mediaLink = null, imageLink = null, defaultImage = null;
        // A single pass over every event. title, mediaLink and imageLink hold the current item's
        // values, and defaultImage holds the channel-level image found so far.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // getName is null for text events. Each comparison below calls equals on a non-null
            // constant or on the title tag, so a null name never throws.
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if (TAG_ITEM.equals(name)) {
                    inItem = true;
                    // The fields are reset at each <item> start, so one item's enclosure or image
                    // never carries over to the next item.
                    title = mediaLink = imageLink = null;
                } else if (inItem) {
                    // The title check comes first, so a title_tag naming another tag still takes
                    // its text. nextText leaves the parser on the title's end tag, and the loop's
                    // next() then moves past it.
                    if (_titleTag.tag.equals(name)) {
                        title = parser.nextText();
                    } else if (TAG_ENCLOSURE.equals(name)) {
                        mediaLink = parser.getAttributeValue(null, "url");
                    } else if (TAG_ITUNES_IMAGE.equals(name)) {
                        imageLink = parser.getAttributeValue(null, "href");
                    }
                } else if (TAG_IMAGE.equals(name)) {
                    inChannelImage = true;
                } else if (inChannelImage && TAG_IMAGE_URL.equals(name)) {
                    defaultImage = parser.nextText();
                } else if (TAG_ITUNES_IMAGE.equals(name) && defaultImage == null) {
                    defaultImage = parser.getAttributeValue(null, "href");
                }
            } else if (event == XmlPullParser.END_TAG) {
                if (TAG_ITEM.equals(name)) {
                    inItem = false;
                    if (mediaLink != null) {
                        // A missing title becomes an empty string. imageLink stays null when the
                        // item had no itunes:image.
                        items.add(new FeedItem(title != null ? title : "", mediaLink, imageLink));
                    }
                } else if (TAG_IMAGE.equals(name)) {
                    inChannelImage = false;
                }
            }
        }
        // Assigned only after the whole document has been read, so readers never see a value from
        // a half-parsed feed. A feed without any image sets it back to null.
        _defaultImage = defaultImage;
        return items;
    }

    /**
     * The item tag that holds an item's title, and whether its text is HTML.
     */
    public static class TitleTag {
        @NonNull
        public final String tag;
        public final boolean isHtml;

        public TitleTag(@NonNull String tag, boolean isHtml) {
            this.tag = tag;
            this.isHtml = isHtml;
        }
    }
}
