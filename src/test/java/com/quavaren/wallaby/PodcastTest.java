/*
 * Tests podcast playback end to end. Episodes are fetched from a local stub server, and one is
 * selected. The test checks that the audio manager plays it, then plays the next episode from a
 * file already downloaded. Auto play and the fake download are set up before the feed is opened.
 * Waits poll the audio manager because fetching and preparing run off the main thread.
 */
package com.quavaren.wallaby;

import static com.quavaren.wallaby.MainActivityTest.select;
import static com.quavaren.wallaby.MainActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.AbsListView;

import com.google.gson.JsonParser;
import com.quavaren.TestHost;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureFactory;
import com.quavaren.wallaby.util.AudioManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

    @Test
    public void anEpisodePlaysWithTheOthersQueuedAndTheNextPlaysFromItsDownload() throws Exception {
        HttpServer server = TestHost.serveStubs();
        try {
            // The media service is started before the activity is built.
            TestHost.startMediaService();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Auto play is needed for the next episode to start when the current one ends.
            AudioRssFeed.setAudioAutoPlayEnabled(PreferenceManager.getDefaultSharedPreferences(activity), true);
            // An empty episode3.mp3 in the downloads folder makes the app treat episode 3 as
            // downloaded, so it plays from the local file.
            File downloads = new File(activity.getFilesDir(), "downloads");
            downloads.mkdirs();
            File episode3 = new File(downloads, "episode3.mp3");
            episode3.createNewFile();

            Feature podcast = FeatureFactory.create(JsonParser.parseString("{\"id\": 1, \"name\": \"Podcast\", \"type\": 5,"
                    + " \"feed_url\": \"" + TestHost.baseUrl(server) + "/podcast.xml\", \"settings\": {\"title_is_html\": true}}")
                    .getAsJsonObject());
            podcast.onSelected(activity, activity);
            shadowOf(Looper.getMainLooper()).idle();
            AudioRssFeedFragment screen = (AudioRssFeedFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
            AbsListView episodes = (AbsListView) screen.getView();
            TestHost.waitFor(() -> episodes.getAdapter().getCount() == 3);
            assertEquals(Arrays.asList("Episode 1: Hello", "Episode 2: News", "Episode 3: Music"), texts(episodes));

            // The second episode plays first, with the others queued.
            select(episodes, 1);
            AudioManager audio = screen._audioManager;
            // A non-negative position and the stub's duration show the stream is prepared, not
            // just chosen.
            TestHost.waitFor(() -> audio.getSong() != null && audio.getMediaSource() == AudioManager.SOURCE_PODCAST
                    && audio.getPosition() >= 0 && audio.getDuration() == TestHost.DURATION);
            assertEquals("Episode 2: News", audio.getSong().getTitle());
            // Episode 2 has its own art; episode 3 falls back to the podcast's image.
            assertEquals("http://localhost:8000/episode2.png", audio.getSong().getArtUrl());
            assertEquals("http://localhost:8000/episodes/episode2.mp3", audio.getStreamUrl());

            // Advancing the main looper clock by the episode's length ends it, and auto play moves
            // to episode 3.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TestHost.DURATION));
            TestHost.waitFor(() -> "Episode 3: Music".equals(audio.getSong().getTitle()) && audio.isPlaying());
            assertEquals(Uri.fromFile(episode3).toString(), audio.getStreamUrl());
            assertEquals("http://localhost:8000/podcast.png", audio.getSong().getArtUrl());
        } finally {
            server.stop(0);
        }
    }
}
