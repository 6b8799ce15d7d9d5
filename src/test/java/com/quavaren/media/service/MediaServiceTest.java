/*
 * Exercises MediaService end to end under Robolectric. Each test starts the service through
 * TestHost and connects a recording AudioManager by moving a test-owned lifecycle to STARTED. It
 * then makes play, queue and transport requests through that AudioManager, or through a
 * MediaServiceController built from its session token, and polls the main looper until the
 * published playback state matches. A local HTTP server supplies an ICY stream, while
 * ShadowMediaPlayer supplies a fixed duration and injected failures. Some tests make their request
 * before binding, to check what the AudioManager holds back until it connects.
 */
package com.quavaren.media.service;

import static com.quavaren.TestHost.DURATION;
import static com.quavaren.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;
import android.widget.ArrayAdapter;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.google.gson.JsonParser;
import com.quavaren.TestHost;
import com.quavaren.media.DfpAd;
import com.quavaren.media.Song;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.SoundCloudTrack;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureFactory;
import com.quavaren.wallaby.feature.SoundCloud;
import com.quavaren.wallaby.util.AudioManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest {
    private Application _application;
    /**
     * Started in setUp; tests reach its _tritonPlayer directly and deliver a start intent to its
     * onStartCommand.
     */
    private MediaService _service;
    /**
     * Its state decides whether the recorder is connected: bind moves it to STARTED, and one test
     * drops it back to CREATED to detach the recorder.
     */
    private LifecycleRegistry _lifecycle;
    /** Held here, as the registry keeps its owner only weakly. */
    private LifecycleOwner _owner;
    private Recorder _audio;

    /** An AudioManager as the app's screens make one, recording what it is told. */
    static class Recorder extends AudioManager {
        /**
         * Every onNewSong call in order, null included; one test reads songs.get(0) as the first
         * song reported.
         */
        final List<Song> songs = new ArrayList<>();
        DfpAd dfpAd;
        Bundle tritonAd;

        Recorder(Application application, LifecycleOwner owner) {
            super(application, owner);
        }

        @Override
        protected void onNewSong(@Nullable Song song) {
            songs.add(song);
        }

        @Override
        protected void onDfpAd(@NonNull DfpAd ad) {
            dfpAd = ad;
        }

        @Override
        protected void onTritonAd(@NonNull Bundle extras) {
            tritonAd = extras;
        }
    }

    @Before
    public void setUp() {
        _application = RuntimeEnvironment.getApplication();
        _service = TestHost.startMediaService();
        // The lambda reads _lifecycle only when called, so the owner can exist before the registry
        // it returns; the registry needs the owner at construction.
        _owner = () -> _lifecycle;
        _lifecycle = new LifecycleRegistry(_owner);
        _audio = new Recorder(_application, _owner);
    }

    private void bind() {
        // Moving the owner to STARTED is what connects the recorder; waitFor then runs the main
        // looper until isConnected holds.
        _lifecycle.setCurrentState(Lifecycle.State.STARTED);
        waitFor(_audio::isConnected);
    }

    private void waitForState(int state) {
        // Builds a fresh controller on each poll. The playback state is null until the session
        // publishes one, hence the null check.
        waitFor(() -> controller().getPlaybackState() != null && controller().getPlaybackState().getState() == state);
    }

    private MediaServiceController controller() {
        try {
            // A new controller on each call, tied to the recorder's session token. The checked
            // RemoteException becomes an AssertionError, so lambdas can call this directly.
            return new MediaServiceController(_application, _audio.getMediaSessionToken());
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    private static Feature feature(String json) {
        // Null when FeatureFactory rejects the entry.
        return FeatureFactory.create(JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * Has a name and a type value, both of which FeatureFactory.create rejects when missing;
     * aQueueStoppedBeforeBindingDoesNotPlay casts the result to AudioRssFeed.
     */
    private static final String PODCAST = "{\"id\": 7, \"name\": \"Pod\", \"type\": 5, \"feed_url\": \"http://localhost/feed\"}";

    private static Stream stream(String json) {
        return new Stream(JsonParser.parseString(json).getAsJsonObject());
    }

    /** Serves an ICY stream whose metadata names one song. */
    private static HttpServer icyServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool, so a handler sleeping on an open connection doesn't block the server from
        // answering another request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/live", exchange -> {
            // Metadata is interleaved only when the client asks with Icy-MetaData: 1; otherwise no
            // icy-metaint header is sent.
            boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
            if (icy) exchange.getResponseHeaders().add("icy-metaint", "16");
            // A length of 0 makes HttpServer send a chunked body with no fixed length, as a live
            // stream has.
            exchange.sendResponseHeaders(200, 0);
            byte[] text = "StreamTitle='Tom Waits - Jersey Girl';".getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = exchange.getResponseBody()) {
                // In the ICY layout, icy-metaint 16 bytes of audio come first, then a length byte
                // of 3 announcing 3 × 16 = 48 metadata bytes. copyOf pads the 38-byte text with
                // zeros to exactly 48.
                out.write(new byte[16]);
                out.write(3);
                out.write(Arrays.copyOf(text, 48));
                out.flush();
                // Keeps the connection open for two seconds, so the stream is still live while the
                // test polls for the parsed song.
                Thread.sleep(2000);
            } catch (IOException | InterruptedException ignored) {
                // the client closed the stream
            }
        });
        server.start();
        return server;
    }

    @Test
    public void playStreamPlaysTheStreamAndReportsTheSongsOfItsMetadata() throws IOException {
        HttpServer server = icyServer();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            bind();
            _audio.playStream(feature(PODCAST), stream("{\"id\": 3, \"name\": \"Wallaby FM\", \"stream_hq\": \"" + url
                    + "\", \"meta_delimiter\": \" - \", \"meta_order\": 1}"), true, null);
            waitForState(PlaybackStateCompat.STATE_PLAYING);
            assertEquals(AudioManager.SOURCE_LIVE, _audio.getMediaSource());
            assertEquals(url, _audio.getStreamUrl());
            assertTrue(controller().isStreaming());
            // The first song reported carries the stream's name, before any metadata is parsed.
            assertEquals("Wallaby FM", _audio.songs.get(0).getTitle());
            // Metadata arrives asynchronously; with the " - " delimiter, the part before it is
            // expected as the artist and the part after it as the title.
            waitFor(() -> _audio.getSong() != null && "Jersey Girl".equals(_audio.getSong().getTitle()));
            assertEquals("Tom Waits", _audio.getSong().getArtist());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void tritonStreamPlaysThroughTritonAndHandsOnCuePoints() {
        bind();
        Stream stream = stream("{\"id\": 4, \"name\": \"Triton FM\", \"triton_values\": {\"station_id_key\": \"1\","
                + " \"broadcaster_id_key\": \"Wallaby\", \"call_sign_key\": \"WLBYAAC\"}}");
        _audio.playStream(feature(PODCAST), stream, true, null);
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        assertTrue(_audio.isMatchingStream(stream, _audio.getStreamUrl()));
        // The station mount is expected to come from call_sign_key in triton_values.
        assertEquals("WLBYAAC", _service._tritonPlayer.getStation().getString("station_mount"));
        assertEquals("Triton FM", _audio.getSong().getTitle());

        Bundle cuePoint = new Bundle();
        cuePoint.putString("cue_title", "Break");
        // Cue points are fed straight into the service's player; the recorder should then hear
        // them through onTritonAd.
        _service._tritonPlayer.receiveCuePoint(cuePoint);
        waitFor(() -> _audio.tritonAd != null);
        assertEquals("Break", _audio.tritonAd.getString("cue_title"));

        _audio.stop();
        waitForState(PlaybackStateCompat.STATE_STOPPED);
        // Stopping this stream is expected to drop the player entirely.
        assertNull(_service._tritonPlayer);
    }

    @Test
    public void playFileAndPrerollReportTheirDuration() {
        bind();
        _audio.playFile(Uri.parse("file:///sdcard/show.mp3"), "Show", null);
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        // TestHost's media info provider gives every data source the same DURATION.
        assertEquals(DURATION, _audio.getDuration());
        assertEquals(AudioManager.SOURCE_UNKNOWN, _audio.getMediaSource());
        assertFalse(controller().isStreaming());

        _audio.playPreroll(feature(PODCAST), stream("{\"id\": 5}"), "http://localhost/preroll.mp3", "Sponsor", "http://localhost/a.png");
        // Waits for the source to change first, so the following state wait can't be satisfied by
        // the file's earlier PLAYING state.
        waitFor(() -> _audio.getMediaSource() == AudioManager.SOURCE_PREROLL);
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        assertEquals("http://localhost/preroll.mp3", _audio.getStreamUrl());
        assertEquals("Sponsor", _audio.getSong().getTitle());
        assertEquals("http://localhost/a.png", _audio.getSong().getArtUrl());
    }

    @Test
    public void playSoundCloudQueuesTheAdapterTracksWithTheClientId() {
        bind();
        SoundCloud soundCloud = new SoundCloud(9, "Sound", Feature.DisplayType.STANDARD, null, null, "",
                0, Feature.DetailDisplayType.INTERNAL, 0,
                JsonParser.parseString("{\"client_id\": \"abc\"}").getAsJsonObject());
        SoundCloudTrack first = new SoundCloudTrack("First", "http://localhost/tracks/1/stream");
        SoundCloudTrack second = new SoundCloudTrack("Second", "http://localhost/tracks/2/stream");
        ArrayAdapter<SoundCloudTrack> adapter = new ArrayAdapter<>(_application, 0, Arrays.asList(first, second));
        _audio.playSoundCloud(soundCloud, second, adapter);
        // Waits for both the source type and isPlaying, since either may lag behind the request.
        waitFor(() -> _audio.getMediaSource() == AudioManager.SOURCE_SOUNDCLOUD && _audio.isPlaying());
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        // The feature's client id is expected as a query parameter on the chosen track's stream
        // URL.
        assertEquals("http://localhost/tracks/2/stream?client_id=abc", _audio.getStreamUrl());
        assertEquals("Second", _audio.getSong().getTitle());
        // Both adapter tracks are queued, and the position is that of the chosen second track.
        assertEquals(2, controller().getQueueSize());
        assertEquals(1, controller().getQueuePosition());
    }

    @Test
    public void aRequestMadeBeforeBindingPlaysOnceBound() {
        // Made before bind, so the recorder must hold the request and send it once connected.
        _audio.playFile(Uri.parse("file:///sdcard/early.mp3"), "Early", null);
        bind();
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        assertEquals("file:///sdcard/early.mp3", _audio.getStreamUrl());
    }

    @Test
    public void aQueueStoppedBeforeBindingDoesNotPlay() {
        // Both requests come before the recorder connects; the stop must cancel the pending
        // podcast, so after binding the queue is empty and nothing plays.
        _audio.playPodcast((AudioRssFeed) feature(PODCAST), new FeedItem("Episode", "http://localhost/e1.mp3", null), null);
        _audio.stop();
        bind();
        // A condition that always holds just idles the main looper once, so any queued work runs
        // before the checks.
        waitFor(() -> true);
        assertEquals(0, controller().getQueueSize());
        assertFalse(_audio.isPlaying());
    }

    @Test
    public void aPausedPositionStandsAndAStoppedOwnerHearsNoMore() {
        bind();
        _audio.playFile(Uri.parse("file:///sdcard/show.mp3"), "Show", null);
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        _audio.stop();
        // Stopping a playing file is expected to pause it, whereas stopping the live stream in
        // stopSeekAndErrorActOnThePlayer ends in STOPPED.
        waitForState(PlaybackStateCompat.STATE_PAUSED);
        long position = _audio.getPosition();
        // Advancing the clock five seconds checks that a paused position is not extrapolated.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertEquals(position, _audio.getPosition());

        MediaServiceController other = controller();
        // Moving the owner back to CREATED detaches the recorder; the other controller, built
        // earlier, still drives the session, but the recorder must see neither playback nor a
        // song.
        _lifecycle.setCurrentState(Lifecycle.State.CREATED);
        other.getTransportControls().play();
        waitFor(() -> other.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        assertFalse(_audio.isPlaying());
        assertNull(_audio.getSong());
    }

    @Test
    public void stopSeekAndErrorActOnThePlayer() {
        bind();
        _audio.playStream(feature(PODCAST), stream("{\"id\": 3, \"name\": \"Live\", \"stream_hq\": \"http://localhost/live\","
                + " \"meta_delimiter\": \"*NOMETADATA*\"}"), true, null);
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        _audio.seekTo(5000);
        // The seek is asynchronous, so the test waits until the reported position reaches it.
        waitFor(() -> _audio.getPosition() >= 5000);
        _audio.stop();
        waitForState(PlaybackStateCompat.STATE_STOPPED);
        assertTrue(_audio.isPlayable());
        _audio.play();
        waitForState(PlaybackStateCompat.STATE_PLAYING);

        _audio.error("Lost the stream");
        waitForState(PlaybackStateCompat.STATE_ERROR);
        assertEquals("Lost the stream", controller().getPlaybackError().getMessage());
    }

    @Test
    public void aFailingDataSourceEndsInAnErrorWithItsTrace() {
        // Makes the player throw this exception for that data source. The expected trace lists the
        // exception and then its cause, each as class name and message.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/broken"),
                new IOException("refused", new IllegalStateException("no route")));
        bind();
        controller().getTransportControls().playFromUri(Uri.parse("http://localhost/broken"), new Bundle());
        waitForState(PlaybackStateCompat.STATE_ERROR);
        MediaServiceError error = controller().getPlaybackError();
        assertEquals(Arrays.asList("java.io.IOException: refused", "java.lang.IllegalStateException: no route"), error.getTrace());
        assertNotNull(error.getNetworkSnapshot());
    }

    @Test
    public void aPreRollReachesOnDfpAd() {
        bind();
        // A play command with a preroll ad unit and a separate remote URL; the ad unit should
        // reach onDfpAd, while the original and remote URIs stay apart.
        new MediaServiceController.PlayCommandBuilder(Uri.parse("http://localhost/live"), "Live")
                .streamType(0).preRoll("/1234/preroll").remoteUrl("http://localhost/live-hq")
                .execute(controller().getTransportControls());
        waitFor(() -> _audio.dfpAd != null);
        assertEquals("/1234/preroll", _audio.dfpAd.getAdUnit());
        assertEquals("http://localhost/live", controller().getOriginalUri());
        assertEquals("http://localhost/live-hq", controller().getRemoteUri());
    }

    @Test
    public void theControllersCommandsReadBackWhatTheySet() {
        bind();
        MediaServiceController controller = controller();
        MediaServiceController.TransportControls controls = controller.getTransportControls();
        // Starts at index 1, the second item, whose title the song should take and whose second
        // URI the controller should report as both the local and the remote URI.
        controls.setQueue(1, Arrays.asList(
                new QueueItem(Uri.parse("http://localhost/1.mp3"), "One", null, "m1"),
                new QueueItem(Uri.parse("http://localhost/2.mp3"), "file:///sdcard/2.mp3", "Two", "http://localhost/2.png", "m2")), "Shows");
        controls.setQueueAutoAdvance(true);
        controls.setPlaybackSpeed(1.5f);
        controls.play();
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        assertEquals("Shows", controller.getQueueTitle().toString());
        assertEquals(1, controller.getQueuePosition());
        assertTrue(controller.isQueueAutoAdvance());
        assertEquals(1.5f, controller.getPlaybackState().getPlaybackSpeed(), 0f);
        assertEquals("file:///sdcard/2.mp3", controller.getRemoteUri());
        QueueItem second = controller.getQueue().get(1);
        assertEquals("m2", second.getMediaId());
        assertEquals("file:///sdcard/2.mp3", second.getLocalUri());
        assertEquals("Two", _audio.getSong().getTitle());

        controls.skipToPrevious();
        waitFor(() -> controller.getQueuePosition() == 0);
        controls.setQueueTitle("Renamed");
        controls.seekTo(9000);
        waitFor(() -> _audio.getPosition() >= 9000);
        controls.restart();
        // restart is expected to move the position back below the 9000 ms seek.
        waitFor(() -> _audio.getPosition() < 9000);
        waitFor(() -> "Renamed".equals(String.valueOf(controller.getQueueTitle())));
        controls.setQueueAutoAdvance(false);
        waitFor(() -> !controller.isQueueAutoAdvance());
    }

    @Test
    public void playCommandStartsTheServiceWithItsRequest() {
        new MediaServiceController.PlayCommandBuilder(Uri.parse("http://localhost/live"), "Started").streamType(0)
                .execute(_application);
        Intent intent = shadowOf(_application).getNextStartedService();
        // Robolectric only records the started service's intent, so the test delivers it to
        // onStartCommand itself, with start id 1.
        _service.onStartCommand(intent, 0, 1);
        bind();
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        assertEquals("http://localhost/live", _audio.getStreamUrl());
        assertEquals("Started", _audio.getSong().getTitle());
    }

    @Test
    public void theDelegateGetsItsActionsAndCalls() {
        List<String> calls = new ArrayList<>();
        _audio.setMediaSessionDelegate(new MediaSessionDelegate() {
            @Override
            public void addCustomActions(PlaybackStateCompat.Builder stateBuilder) {
                stateBuilder.addCustomAction("like", "Like", android.R.drawable.star_on);
            }

            @Override
            public void onCustomAction(@NonNull String command, Bundle extras) {
                calls.add(command);
            }

            @Override
            public boolean onPlayFromMediaId(String mediaId, Bundle extras) {
                calls.add(mediaId);
                return true;
            }
        });
        bind();
        MediaServiceController controller = controller();
        // The custom action appears only once the delegate has added it to a published playback
        // state.
        waitFor(() -> controller.getPlaybackState() != null && !controller.getPlaybackState().getCustomActions().isEmpty());
        assertEquals("like", controller.getPlaybackState().getCustomActions().get(0).getAction());

        MediaControllerCompat.TransportControls controls
                = new MediaControllerCompat(_application, _audio.getMediaSessionToken()).getTransportControls();
        controls.sendCustomAction("like", null);
        controls.playFromMediaId("wallaby.stream.1.2", null);
        waitFor(() -> calls.size() == 2);
        // The custom action name and the media id should reach the delegate in the order they were
        // sent.
        assertEquals(Arrays.asList("like", "wallaby.stream.1.2"), calls);

        // The delegate overrides nothing for search, and the test expects the search to leave the
        // session in STATE_ERROR.
        controls.playFromSearch("jazz", null);
        waitForState(PlaybackStateCompat.STATE_ERROR);
    }
}
