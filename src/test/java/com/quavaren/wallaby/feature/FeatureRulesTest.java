/*
 * Checks FeatureFactory and the feature classes it builds. Each test wraps a settings literal in a
 * feature of a given type code, lets the factory choose the class, and asserts on what the result
 * reads back: stored codes mapped to constants, defaults for absent settings, fallbacks between
 * related settings, and provider-specific banner ad fields. Robolectric supplies the Android Color
 * and DisplayMetrics classes the assertions use.
 */
package com.quavaren.wallaby.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.util.DisplayMetrics;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FeatureRulesTest {

    /**
     * settings is pasted in as raw JSON text, so it must be a valid JSON value such as an object
     * or null.
     */
    private static Feature create(int type, String settings) {
        return FeatureFactory.create(JsonParser.parseString("{\"id\": 1, \"name\": \"F\", \"type\": " + type
                + ", \"settings\": " + settings + "}").getAsJsonObject());
    }

    @Test
    public void storedValuesMapBackToTheirConstants() {
        // getForValue maps a stored number or string back to its constant and is expected to
        // return null when nothing matches, as for "middle" or provider 9.
        assertEquals(AudioRssFeed.PlayerType.TOP, AudioRssFeed.PlayerType.getForValue(2));
        assertEquals(ButtonContainer.Position.RIGHT, ButtonContainer.Position.getForValue("right"));
        assertNull(ButtonContainer.Position.getForValue("middle"));
        assertNull(BannerAd.AdProvider.getForValue(9));
        assertEquals(Feature.DetailDisplayType.EXTERNAL, Feature.DetailDisplayType.getForValue(1));
    }

    @Test
    public void theFactoryMakesEachTypeAndSkipsUnknownOnes() {
        assertTrue(create(1, "{}") instanceof ButtonContainer);
        assertTrue(create(2, "{\"number\": \"1\"}") instanceof CallPhoneNumber);
        assertTrue(create(3, "{\"provider\": 1}") instanceof BannerAd);
        assertTrue(create(4, "{\"handles\": \"a\"}") instanceof FacebookPosts);
        assertTrue(create(5, "{}") instanceof AudioRssFeed);
        // Type 42 has no class, so the factory returns null instead of throwing.
        assertNull(create(42, "{}"));
    }

    @Test
    public void absentSettingsReadAsDefaults() {
        // audio_options set to null reads like an absent value: the player type falls to ERROR and
        // no Instreamatic settings are built.
        AudioRssFeed podcast = (AudioRssFeed) create(5, "{\"audio_options\": null}");
        assertEquals(AudioRssFeed.PlayerType.ERROR, podcast.getPlayerType());
        assertEquals("title", podcast.getTitleTag().tag);
        assertFalse(podcast.getTitleTag().isHtml);
        assertNull(podcast.getInstreamaticSettings());
        assertNull(Feature.getSettingString("api_key", null));
    }

    @Test
    public void facebookPostsTrimHandlesAndFallBackToTheForegroundColor() {
        FacebookPosts posts = (FacebookPosts) create(4, "{\"handles\": \"a, b\", \"colors\": {\"foreground\": \"#112233\"}}");
        assertEquals(Arrays.asList("a", "b"), posts.getHandles());
        // The logo color is fixed; the link color takes the foreground color when one is given and
        // is black otherwise.
        assertEquals(Color.rgb(59, 89, 152), posts.getLogoColor());
        assertEquals(Color.parseColor("#112233"), posts.getLinkColor());
        assertEquals(Color.BLACK, ((FacebookPosts) create(4, "{\"handles\": \"a\"}")).getLinkColor());
    }

    @Test
    public void buttonContainerFallsBackToTheViewItHas() {
        // The requested list view is missing, so the container falls back to the tile view it has;
        // listPreferred shows the reverse.
        ButtonContainer tilesOnly = (ButtonContainer) create(1, "{\"default_view\": \"list_view\", \"tile_view\": {\"title_place\": \"center\"}}");
        assertFalse(tilesOnly.isListViewDefault());
        assertFalse(tilesOnly.getTileViewSettings().hasImage);
        ButtonContainer listPreferred = (ButtonContainer) create(1, "{\"default_view\": \"tile_view\", \"list_view\": {}}");
        assertTrue(listPreferred.isListViewDefault());
        assertTrue(listPreferred.isTileViewSquare());
    }

    @Test
    public void bannerAdReadsItsProviderSettings() {
        BannerAd live = (BannerAd) create(3, "{\"provider\": 3, \"height\": 45, \"provider_settings\":"
                + " {\"full_link\": \"http://localhost/ad?r=[randomNo]&ip=[ipaddress]&p=[simpleplatform]\"}}");
        // Each bracketed placeholder is replaced: [randomNo] by the first argument, [ipaddress] by
        // the second, and [simpleplatform] by "Android".
        assertEquals("http://localhost/ad?r=7&ip=10.0.0.2&p=Android", live.getLink("7", "10.0.0.2"));
        assertNull(live.getAdUnit());
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.density = 1.5f;
        // 45 at density 1.5 is 67.5 pixels, and the expected 67 drops the fraction.
        assertEquals(67, live.getHeight(metrics));

        BannerAd google = (BannerAd) create(3, "{\"provider\": 1, \"provider_settings\": {\"ad_unit\": \"/1/u\", \"dfp\": true}}");
        assertEquals("/1/u", google.getAdUnit());
        assertTrue(google.isDfp());
        assertNull(google.getLink("1", "2"));
        BannerAd openX = (BannerAd) create(3, "{\"provider\": 2, \"provider_settings\": {\"ad_unit\": \"9\", \"domain\": \"ads.localhost\", \"dfp\": true}}");
        // Provider 2 is expected to report isDfp false even with "dfp": true in its settings.
        assertFalse(openX.isDfp());
        assertEquals("ads.localhost", openX.getDomain());
        assertNull(((BannerAd) create(3, "{\"provider\": 9}")).getAdUnit());
    }
}
