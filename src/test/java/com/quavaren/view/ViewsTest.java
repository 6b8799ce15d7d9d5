/*
 * Exercises three custom views under Robolectric against the application context, with no activity
 * unless a view needs layout. Each test drives a view only through its public calls. It then
 * checks either what the view reported to its listener or what Robolectric's shadows recorded. For
 * the player, the shadows record the page and scripts sent to its WebView. For the scrolling text
 * and the progress ring, the test checks the callbacks and the label text.
 */
package com.quavaren.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Used as the context for every view built here; no other state is shared between tests.
     */
    private final Application _context = RuntimeEnvironment.getApplication();

    @Test
    public void ytPlayerLoadsAVideoByLinkAndCallsThePlayer() {
        YTPlayerView player = new YTPlayerView(_context);
        List<YTPlayerView.PlayerState> states = new ArrayList<>();
        // Only state changes are recorded; the other callbacks are left empty.
        player.setListener(new YTPlayerView.YTPlayerViewListener() {
            public void onReady(YTPlayerView view) { }
            public void onStateChanged(YTPlayerView view, YTPlayerView.PlayerState state) { states.add(state); }
            public void onQualityChanged(YTPlayerView view, YTPlayerView.PlaybackQuality quality) { }
            public void onError(YTPlayerView view, YTPlayerView.PlayerError error) { }
            public void onTouch(YTPlayerView view) { }
        });
        // A link with no video id is rejected, so loading returns false.
        assertFalse(player.loadVideoWithUrl("https://www.youtube.com/"));
        assertTrue(player.loadVideoWithUrl("https://www.youtube.com/watch?v=abc123"));
        // The player's first child is its WebView; the shadow keeps the last HTML page loaded as
        // data and the last script evaluated.
        WebView webView = (WebView) player.getChildAt(0);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("\"videoId\":\"abc123\""));

        // Milliseconds become seconds with six decimals in the script: 1500 ms is sent as
        // 1.500000.
        player.seekTo(1500, true);
        assertEquals("player.seekTo(1.500000, true);", shadowOf(webView).getLastEvaluatedJavascript());
        List<Integer> durations = new ArrayList<>();
        // The duration arrives only when the script result is delivered; the next line delivers
        // "212.5" seconds, which the player reports as 212500 ms.
        player.getDuration(durations::add);
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("212.5");
        assertEquals(Integer.valueOf(212500), durations.get(0));
        // Player events arrive as navigations to the ytplayer scheme; state 1 maps to PLAYING.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "ytplayer://onStateChange?data=1");
        assertEquals(YTPlayerView.PlayerState.PLAYING, states.get(0));
        // Embed links carry the id in the path rather than in a v= parameter.
        assertEquals("xyz", YTPlayerView.extractYouTubeIdFromLink("https://www.youtube.com/embed/xyz"));
    }

    @Test
    public void scrollingTextReportsTheEndOfEachPass() {
        ScrollingTextView text = new ScrollingTextView(_context);
        text.setText("Now playing: the morning show");
        // With continuous scrolling off, the view makes one pass and then reports it.
        text.setContinuousScrolling(false);
        List<ScrollingTextView> finished = new ArrayList<>();
        text.setListener(finished::add);
        // Attaching with a 200 by 50 layout gives the view a size, which the pass needs to start.
        Robolectric.setupActivity(Activity.class).setContentView(text, new ViewGroup.LayoutParams(200, 50));
        // The view reposts itself until the pass ends; between its runs the clock moves on and a
        // frame is drawn, which moves the scroller as the system's drawing would.
        int frames = 0;
        // The cap of 1000 frames stops a view that never reports from hanging the test.
        for (; frames < 1000 && finished.isEmpty(); frames++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            text.computeScroll();
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Each frame moves the clock 100 ms, so more than 30 frames means more than 3 s passed.
        assertTrue("a pass of 200 px and more at 15 ms a pixel lasts 3 s and more", frames > 30);
        assertEquals(1, finished.size());
        assertSame(text, finished.get(0));
    }

    @Test
    public void progressRingShowsProgressOrPercentageAndPassesClicksOn() {
        FrameLayout container = new FrameLayout(_context);
        ProgressBar bar = new ProgressBar(_context, null, android.R.attr.progressBarStyleHorizontal);
        TextView label = new TextView(_context);
        // With percentage on, the label shows progress over max: 37 of 50 is 74%.
        ProgressRingController percentage = new ProgressRingController(container, bar, label, true);
        percentage.setMax(50);
        percentage.setProgress(37);
        assertEquals("74%", label.getText().toString());
        // A second controller on the same bar and label, with percentage off, shows the raw value.
        new ProgressRingController(container, bar, label, false).setProgress(12);
        assertEquals("12", label.getText().toString());

        List<ProgressRingController> clicked = new ArrayList<>();
        // A click on the container reaches the listener with the controller itself, not the view.
        percentage.setOnClickListener(clicked::add);
        percentage.onClick(container);
        assertSame(percentage, clicked.get(0));
        percentage.hide();
        assertFalse(percentage.isShown());
    }
}
