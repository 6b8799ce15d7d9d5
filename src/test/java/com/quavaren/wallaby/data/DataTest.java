/*
 * Checks how the data model classes read JSON: Gson objects for Stream and XappSettings, org.json
 * objects for TimeItem and Weather. Each test builds an object from a literal and asserts on
 * parsed values, on defaults for absent or invalid keys, and on the exceptions thrown when
 * required parts are missing.
 */
package com.quavaren.wallaby.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /**
     * Gson throws here if the literal is not a JSON object, so a malformed literal fails before
     * reaching the class under test.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void streamReadsItsSettingsPrerollAndTritonValues() {
        // meta_order 2 is expected to put the title ahead of the artist, sync_size "both" to
        // enable both ad sizes, and the appId missing from triton_values to default to "none".
        Stream stream = new Stream(json("{\"id\": 4, \"name\": \"Live\", \"stream_hq\": \"http://localhost/hq\","
                + " \"image_scale\": \"fill\", \"meta_order\": 2, \"preroll\": {\"audio_url\": \"http://localhost/pre.mp3\"},"
                + " \"triton_values\": {\"station_id_key\": \"1\", \"broadcaster_id_key\": \"B\", \"call_sign_key\": \"WLBY\","
                + " \"sync_size\": \"both\"}}"));
        assertEquals(4, stream.getId());
        assertEquals("http://localhost/hq", stream.getUrl());
        assertTrue(stream.isImageScaleFill());
        assertFalse(stream.isArtistFirst());
        assertEquals("http://localhost/pre.mp3", stream.getPreroll().getAudioUrl());
        assertTrue(stream.isTritonStream());
        assertEquals("none", stream.getTritonValues().appId);
        assertTrue(stream.getTritonValues().isBannerSize() && stream.getTritonValues().isRectangleSize());
    }

    @Test
    public void streamDropsAnInvalidPrerollAndIncompleteTritonValues() {
        // An empty audio_url counts as no preroll, and a station id alone is not enough for a
        // Triton stream; with meta_order absent the artist comes first, and the absent name reads
        // as an empty string.
        Stream stream = new Stream(json("{\"preroll\": {\"audio_url\": \"\"}, \"triton_values\": {\"station_id_key\": \"1\"}}"));
        assertNull(stream.getPreroll());
        assertFalse(stream.isTritonStream());
        assertTrue(stream.isArtistFirst());
        assertEquals("", stream.getName());
    }

    @Test
    public void timeItemRoundTripsThroughJsonAndSortsByStartThenTitle() throws JSONException {
        TimeItem item = new TimeItem("1", "Morning", null, "Show", null, "http://localhost/s", new Date(1000), new Date(2000));
        // Serializing to a string and parsing it back covers both toJson and the JSONObject
        // constructor.
        TimeItem copy = new TimeItem(new JSONObject(item.toJson().toString()));
        assertEquals("Morning", copy.getTitle());
        assertNull(copy.getSubtitle());
        assertEquals(new Date(2000), copy.getStopTime());
        // A null value is expected to be left out of the JSON, so no "s" key appears.
        assertFalse(copy.toJson().has("s"));

        TimeItem later = new TimeItem("2", "Drive", null, null, null, null, new Date(5000), null);
        TimeItem sameStart = new TimeItem("3", "Afternoon", null, null, null, null, new Date(1000), null);
        List<TimeItem> items = new ArrayList<>(Arrays.asList(later, item, sameStart));
        // Starts of 5000, 1000 and 1000 sort as 1000 "Afternoon", 1000 "Morning", 5000: start time
        // first, then title.
        Collections.sort(items);
        assertEquals(Arrays.asList(sameStart, item, later), items);
        TimeItem untitled = new TimeItem("4", null, null, null, null, null, new Date(1000), null);
        // Against a null title at the same start, compareTo gives 0 rather than ordering either
        // one first.
        assertEquals(0, item.compareTo(untitled));
    }

    @Test(expected = JSONException.class)
    public void timeItemNeedsAnId() throws JSONException {
        new TimeItem(new JSONObject("{\"t\": \"No id\"}"));
    }

    @Test
    public void weatherConvertsKelvin() throws JSONException {
        Weather weather = new Weather(new JSONObject("{\"id\": 7, \"name\": \"Perth\", \"weather\": [{\"icon\": \"01d\","
                + " \"description\": \"clear sky\"}], \"main\": {\"temp\": 300}}"));
        assertEquals("Perth", weather.city);
        assertEquals("clear sky", weather.description);
        // 300 K is 26.85 °C and 80.33 °F, so the expected 27 and 80 are these values rounded to
        // whole degrees.
        assertEquals(80, weather.temperature);
        assertEquals(27, weather.celsius);
    }

    @Test(expected = JSONException.class)
    public void weatherWithoutConditionsIsRefused() throws JSONException {
        // An empty weather array leaves no conditions to read, so the constructor is expected to
        // throw.
        new Weather(new JSONObject("{\"id\": 7, \"name\": \"Perth\", \"weather\": [], \"main\": {\"temp\": 300}}"));
    }

    @Test
    public void xappSettingsCompareByValue() {
        XappSettings first = new XappSettings(json("{\"api_key\": \"a\", \"dfp_adunit\": \"/1/u\"}"));
        // The extra "other" key must not change equality or the hash; only the differing
        // dfp_adunit makes other unequal.
        XappSettings same = new XappSettings(json("{\"api_key\": \"a\", \"dfp_adunit\": \"/1/u\", \"other\": 1}"));
        XappSettings other = new XappSettings(json("{\"api_key\": \"a\", \"dfp_adunit\": \"/2/u\"}"));
        assertEquals(first, same);
        assertEquals(first.hashCode(), same.hashCode());
        assertNotEquals(first, other);
        // appKey stays null when the JSON does not give it.
        assertNull(first.appKey);
    }
}
