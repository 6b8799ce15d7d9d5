/*
 * Tests the screen that each feature type opens. A feature is built from JSON by FeatureFactory
 * and selected on a fresh MainActivity. The resulting fragment is then read from the content
 * container. The open helper does this in one step, and the tests then inspect the fragment's
 * views, dialogs, started intents or back stack. The Facebook test fetches posts from a local stub
 * server, which is always stopped in a finally block.
 */
package com.quavaren.wallaby;

import static com.quavaren.wallaby.MainActivityTest.select;
import static com.quavaren.wallaby.MainActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonParser;
import com.quavaren.TestHost;
import com.quavaren.stub.ads.BannerView;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureFactory;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FeatureScreensTest {
    private MainActivity _activity;

    @Before
    public void setUp() {
        // Each test gets a new activity, so back stacks and started intents do not carry over.
        _activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The activity is passed in both roles, and idling the main looper runs the pending fragment
     * transaction; when selecting shows no new screen, the fragment already in the container is
     * returned.
     */
    private Fragment open(String json) {
        Feature feature = FeatureFactory.create(JsonParser.parseString(json).getAsJsonObject());
        feature.onSelected(_activity, _activity);
        shadowOf(Looper.getMainLooper()).idle();
        return _activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void buttonContainerShowsItsChildrenAsTilesAndSelectsThem() {
        // Type 1 with tile_view as default view shows a GridView; row_height is in dp.
        Fragment screen = open("{\"id\": 3, \"name\": \"More\", \"type\": 1, \"settings\": {\"default_view\": \"tile_view\","
                + " \"tile_view\": {\"title_place\": \"center\"}, \"row_height\": 40}}");
        GridView tiles = (GridView) screen.getView();
        // The JSON lists no children, so these two come from the activity's loaded configuration.
        assertEquals(Arrays.asList("Call the Studio", "Sponsor"), texts(tiles));
        View tile = tiles.getAdapter().getView(0, null, tiles);
        // The 40 dp row height is scaled by density and truncated: at density 1.5 it is 60 px.
        assertEquals((int) (40 * _activity.getResources().getDisplayMetrics().density), tile.getLayoutParams().height);

        // The second tile, Sponsor, replaces the content with a banner ad screen.
        select(tiles, 1);
        Fragment banner = _activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(banner instanceof BannerAdFragment);
    }

    @Test
    public void emptyContentStandsForAContainersSneakPeek() {
        Feature container = FeatureFactory.create(JsonParser.parseString("{\"id\": 3, \"name\": \"More\", \"type\": 1}").getAsJsonObject());
        // The sneak peek form of a container is an empty fragment; only the full form lists its
        // children.
        assertTrue(container.fragmentForContainer(_activity, _activity, true) instanceof EmptyFeatureFragment);
        assertTrue(container.fragmentForContainer(_activity, _activity, false) instanceof ButtonContainerFragment);
    }

    @Test
    public void callPhoneNumberDialsOrShowsTheNumber() {
        String json = "{\"id\": 4, \"name\": \"Call\", \"type\": 2, \"settings\": {\"number\": \"555-0100\"}}";
        // No app handles dialing yet, so a dialog shows the number as title and an explanation as
        // message.
        open(json);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("555-0100", shadowOf(dialog).getTitle().toString());
        assertEquals(_activity.getString(R.string.feature_call_phone_number_no_dial), shadowOf(dialog).getMessage().toString());

        // A dialer is registered for ACTION_DIAL in the default category with the tel scheme, so
        // the intent resolves and selecting starts it instead of showing the dialog.
        ComponentName dialer = new ComponentName("com.example.dialer", "Dialer");
        shadowOf(_activity.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_DIAL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        shadowOf(_activity.getPackageManager()).addIntentFilterForActivity(dialer, filter);
        open(json);
        Intent started = shadowOf(_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel:555-0100", started.getDataString());
    }

    @Test
    public void bannerAdShowsItsProvidersBannerAndRefreshesIt() {
        // Provider 3 loads full_link in a WebView after filling its placeholders: a number for
        // [randomNo] and Android for [simpleplatform]; height is 50 dp.
        Fragment live = open("{\"id\": 5, \"name\": \"Sponsor\", \"type\": 3, \"settings\": {\"provider\": 3, \"height\": 50,"
                + " \"provider_settings\": {\"full_link\": \"http://localhost/ad?r=[randomNo]&p=[simpleplatform]\"}}}");
        WebView webView = (WebView) ((ViewGroup) live.getView()).getChildAt(0);
        assertTrue(shadowOf(webView).getLastLoadedUrl().matches("http://localhost/ad\\?r=\\d+&p=Android"));
        assertEquals((int) (50 * _activity.getResources().getDisplayMetrics().density), webView.getLayoutParams().height);

        // Provider 1 with dfp shows a BannerView; refresh_rate is in seconds, so 30 s of main
        // looper time triggers the second load.
        Fragment google = open("{\"id\": 6, \"name\": \"Ad\", \"type\": 3, \"settings\": {\"provider\": 1, \"refresh_rate\": 30,"
                + " \"provider_settings\": {\"ad_unit\": \"/1/home\", \"dfp\": true}}}");
        BannerView banner = (BannerView) ((ViewGroup) google.getView()).getChildAt(0);
        assertEquals("Ad /1/home (DFP), load 1", banner.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Ad /1/home (DFP), load 2", banner.getText().toString());

        int shown = _activity.getSupportFragmentManager().getBackStackEntryCount();
        // With detail_display_type 1 no new screen is pushed: the previous fragment stays and the
        // back stack count is unchanged.
        assertEquals(google, open("{\"id\": 7, \"name\": \"Out\", \"type\": 3, \"detail_display_type\": 1, \"settings\": {\"provider\": 1}}"));
        assertEquals(shown, _activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void facebookPostsShowEachHandlesPostsAndOpenTheirLinks() throws Exception {
        HttpServer server = TestHost.serveStubs();
        try {
            // Two handles with max_items 2; the full screen still shows three posts, while the
            // sneak peek below shows two.
            String json = "{\"id\": 2, \"name\": \"Facebook\", \"type\": 4, \"feed_url\": \"" + TestHost.baseUrl(server)
                    + "/facebook\", \"max_items\": 2, \"settings\": {\"handles\": \"wallabyradio, wallabynews\", \"limit\": 5,"
                    + " \"logo_color\": \"#FF0000\"}}";
            AbsListView posts = (AbsListView) open(json).getView();
            // Posts load in the background, so the count is polled until it reaches three.
            TestHost.waitFor(() -> posts.getAdapter().getCount() == 3);
            View row = posts.getAdapter().getView(2, null, posts);
            TextView handle = row.findViewById(android.R.id.text1);
            assertEquals("wallabynews", handle.getText().toString());
            // logo_color #FF0000 colors the handle text opaque red.
            assertEquals(0xFFFF0000, handle.getCurrentTextColor());
            assertEquals("Traffic is clear on the bridge.", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

            select(posts, 0);
            // Selecting a post opens its link in another app.
            assertEquals("http://localhost:8000/facebook/wallabyradio/1.html", shadowOf(_activity).getNextStartedActivity().getDataString());

            Feature feature = FeatureFactory.create(JsonParser.parseString(json).getAsJsonObject());
            _activity.showFeatureFragment(feature, feature.fragmentForContainer(_activity, _activity, true));
            shadowOf(Looper.getMainLooper()).idle();
            AbsListView peek = (AbsListView) _activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
            TestHost.waitFor(() -> peek.getAdapter().getCount() == 2);
            // The earlier intent was already taken, so null means showing the sneak peek started
            // nothing.
            assertNull(shadowOf(_activity).getNextStartedActivity());
        } finally {
            server.stop(0);
        }
    }
}
