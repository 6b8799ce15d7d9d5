/*
 * Connects a lifecycle owner to a background MediaService and turns app content (live streams,
 * prerolls, podcast episodes, SoundCloud tracks, local files) into play commands or play queues
 * for it. On start it starts and binds the service; the connection handler builds a controller and
 * transport controls, registers a callback, replays the current state and metadata, then runs
 * whatever play request was stored while unbound. The callback keeps the cached playback state,
 * song, duration, media ID and media source up to date and forwards changes to empty protected
 * hooks, but only once connected is true. Static helpers build and parse prefixed media IDs, and
 * onStop unbinds and resets the cached state.
 */
package com.quavaren.wallaby.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.ArrayAdapter;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.quavaren.media.DfpAd;
import com.quavaren.media.Song;
import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.MediaServiceController;
import com.quavaren.media.service.MediaSessionDelegate;
import com.quavaren.media.service.QueueItem;
import com.quavaren.wallaby.DownloadManager;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.SoundCloudTrack;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.SoundCloud;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Subclasses receive events by overriding the empty protected hooks; the constructor registers the
 * instance as a lifecycle observer, so onStart and onStop drive binding and unbinding.
 */
public abstract class AudioManager implements DefaultLifecycleObserver {
    private static final String TAG = "AudioManager";
    /**
     * Upper bound on the queue handed to the service; playPodcast and playSoundCloud pick a window
     * of at most this many items around the chosen item.
     */
    private static final int MAX_QUEUE_ITEMS = 25;
    /**
     * createStreamUri matches this as a substring of the stream host; on a match, with an
     * advertising ID set, it appends the L_ID query parameter, whose value is the GAID: prefix
     * followed by the ID.
     */
    private static final String MATCH_AD_ID = "abacast.net";
    private static final String PARAM_AD_ID = "L_ID";
    private static final String PREFIX_AD_ID = "GAID:";

    /**
     * onMediaIdChanged maps these prefixes to SOURCE_ values; an ID with the podcast-feed prefix
     * matches none of the mapped prefixes and gives SOURCE_UNKNOWN.
     */
    public static final String MEDIA_ID_STREAM_PREFIX = "wallaby.stream.";
    public static final String MEDIA_ID_PREROLL_PREFIX = "wallaby.preroll.";
    public static final String MEDIA_ID_PODCAST_PREFIX = "wallaby.podcast.";
    public static final String MEDIA_ID_PODCAST_EPISODE_PREFIX = "wallaby.episode.";
    public static final String MEDIA_ID_SOUNDCLOUD_PREFIX = "wallaby.soundcloud.";

    /**
     * App-level states that stateToPlaybackState produces from PlaybackStateCompat values;
     * subclasses receive them through onPlaybackStateChanged.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_STOPPED = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_FAST_FORWARDING = 4;
    public static final int STATE_REWINDING = 5;
    public static final int STATE_BUFFERING = 6;
    public static final int STATE_ERROR = 7;

    /**
     * Derived only from the prefix of the current media ID, in onMediaIdChanged.
     */
    public static final int SOURCE_UNKNOWN = 0;
    public static final int SOURCE_LIVE = 1;
    public static final int SOURCE_PODCAST = 2;
    public static final int SOURCE_SOUNDCLOUD = 3;
    public static final int SOURCE_PREROLL = 4;

    private final Context context;
    private final DownloadManager downloadManager;
    /**
     * Set in onServiceConnected (binder, controller and transport controls) and cleared in onStop;
     * while transportControls is null, play requests are stored rather than sent.
     */
    private MediaService.LocalBinder mediaServiceBinder;
    private MediaServiceController mediaServiceController;
    private MediaServiceController.TransportControls transportControls;
    private MediaSessionDelegate mediaSessionDelegate;
    private PlaybackStateCompat playbackState;
    /**
     * Null means createStreamUri leaves URIs unchanged.
     */
    private String advertisingId;
    /**
     * File names of downloads still in progress; playPodcast will not use a local file whose name
     * is listed here. Null means every existing download counts as usable.
     */
    private Set<String> activeDownloads;
    /**
     * Taken from METADATA_KEY_DURATION and reset to 0 when metadata is null or on stop.
     */
    private long duration;

    @MediaSource
    private int mediaSource = SOURCE_UNKNOWN;
    /**
     * Last media ID seen in metadata; comparing it with the pending queue lets onServiceConnected
     * skip restarting media that is already playing.
     */
    private String mediaId;
    private Song song;

    /**
     * True only after onServiceConnected has finished; all subclass hooks except onConnected are
     * suppressed while false.
     */
    private boolean connected;
    /**
     * Play request made while unbound. At most one of the command and the queue is set, because
     * every play method that stores one clears the other; stop clears both. onStop leaves them in
     * place, so they survive to the next connection.
     */
    private MediaServiceController.PlayCommandBuilder playCommandOnConnected;
    private int playPositionOnConnected;
    private List<QueueItem> playQueueOnConnected;
    /**
     * Passed to setQueueAutoAdvance whenever a queue is sent, whether immediately or on
     * connection.
     */
    private boolean autoPlay;

    /**
     * androidx Lifecycle brings a newly added observer up to the owner's current state, so an
     * already started owner triggers onStart at once.
     */
    public AudioManager(@NonNull Context context, @NonNull LifecycleOwner lifecycleOwner) {
        this.context = context;
        this.downloadManager = DownloadManager.getInstance(context);
        lifecycleOwner.getLifecycle().addObserver(this);
    }

    /**
     * Example: feature ID 7 and stream ID 12 give "wallaby.stream.7.12".
     */
    public static String mediaIdForStream(@NonNull Feature feature, @NonNull Stream stream) {
        return MEDIA_ID_STREAM_PREFIX + feature.getId() + "." + stream.getId();
    }

    public static String mediaIdForPreroll(@NonNull Feature feature, @NonNull Stream stream) {
        return MEDIA_ID_PREROLL_PREFIX + feature.getId() + "." + stream.getId();
    }

    public static String mediaIdForPodcast(@NonNull Feature feature) {
        return MEDIA_ID_PODCAST_PREFIX + feature.getId();
    }

    /**
     * The episode part is the hashCode of the media link, so findItemFromMediaId can find the item
     * only by recomputing hashes; a negative hash keeps its minus sign, e.g.
     * "wallaby.episode.7.-4821".
     */
    public static String mediaIdForPodcast(@NonNull Feature feature, @NonNull FeedItem item) {
        return MEDIA_ID_PODCAST_EPISODE_PREFIX + feature.getId() + "." + item.getMediaLink().hashCode();
    }

    /**
     * The hash covers the full stream URL, client ID included, so the same track under a different
     * client ID gets a different media ID.
     */
    public static String mediaIdForSoundcloud(@NonNull SoundCloud feature, @NonNull SoundCloudTrack track) {
        return MEDIA_ID_SOUNDCLOUD_PREFIX + feature.getId() + "." + track.getStreamUrl(feature.getClientId()).hashCode();
    }

    /**
     * Accepts both feed IDs and episode IDs. Example: "wallaby.podcast.7" gives 7;
     * "wallaby.episode.7.-4821" is split on dots into ["7", "-4821"] and gives 7. Any other
     * prefix, a part count other than two, or a non-integer part gives -1.
     */
    public static int podcastIdFromMediaId(@NonNull String mediaId) {
        try {
            if (mediaId.startsWith(MEDIA_ID_PODCAST_PREFIX)) {
                return Integer.parseInt(mediaId.substring(MEDIA_ID_PODCAST_PREFIX.length()));
            } else if (mediaId.startsWith(MEDIA_ID_PODCAST_EPISODE_PREFIX)) {
                String[] parts = mediaId.substring(MEDIA_ID_PODCAST_EPISODE_PREFIX.length()).split("\\.");
                if (parts.length == 2) {
                    return Integer.parseInt(parts[0]);
                }
                Log.d(TAG, "Invalid number of parts in podcast media ID: " + mediaId);
            }
        } catch (NumberFormatException nfe) {
            Log.d(TAG, "Failed to get podcast ID from media ID: " + mediaId);
        }
        return -1;
    }

    @Nullable
    public static FeedItem findItemFromMediaId(@NonNull String mediaId, @NonNull List<FeedItem> items) {
        if (mediaId.startsWith(MEDIA_ID_PODCAST_EPISODE_PREFIX)) {
            String[] parts = mediaId.substring(MEDIA_ID_PODCAST_EPISODE_PREFIX.length()).split("\\.");
            if (parts.length == 2) {
                try {
                    int hashCode = Integer.parseInt(parts[1]);
                    for (FeedItem item : items) {
                        if (hashCode == item.getMediaLink().hashCode()) {
                            return item;
                        }
                    }
                } catch (NumberFormatException nfe) {
                    Log.d(TAG, "Failed to get episode ID from media ID: " + mediaId);
                }
            } else {
                Log.d(TAG, "Invalid number of parts in podcast episode media ID: " + mediaId);
            }
        }
        return null;
    }

    /**
     * Lifecycle
     */

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "onStart " + owner);
        // Binds only when no binder is held; BIND_AUTO_CREATE creates the service if needed, and
        // the binder arrives asynchronously in serviceConnection.
        if (mediaServiceBinder == null) {
            MediaService.safeStart(context);
            Intent intent = new Intent(context, MediaService.class);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "onStop " + owner);
        // Cleared first so that callbacks arriving during teardown do not reach the subclass
        // hooks.
        this.connected = false;

        if (mediaServiceBinder != null) {
            // Detaches the delegate from the service; setMediaSessionDelegate keeps the field, so
            // it is applied again on the next connection.
            mediaServiceBinder.setMediaSessionDelegate(null);
            mediaServiceBinder = null;
        }
        context.unbindService(serviceConnection);

        if (mediaServiceController != null) {
            mediaServiceController.unregisterCallback(mediaControllerCallback);
        }
        // Resets the cached state so the getters return their defaults (null, 0, SOURCE_UNKNOWN)
        // until the next connection.
        mediaServiceController = null;
        transportControls = null;
        playbackState = null;
        mediaSource = SOURCE_UNKNOWN;
        mediaId = null;
        song = null;
        duration = 0L;
    }

    /**
     * Configuration
     */

    public void setAdvertisingId(@Nullable String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setActiveDownloads(Set<String> activeDownloads) {
        this.activeDownloads = activeDownloads;
    }

    /**
     * Stored so that onServiceConnected can apply it later, and also applied at once when already
     * bound.
     */
    public void setMediaSessionDelegate(MediaSessionDelegate mediaSessionDelegate) {
        this.mediaSessionDelegate = mediaSessionDelegate;
        if (mediaServiceBinder != null) {
            mediaServiceBinder.setMediaSessionDelegate(mediaSessionDelegate);
        }
    }

    /**
     * States
     */

    public boolean isConnected() {
        return connected;
    }

    /**
     * Transitional states only; PLAYING, PAUSED and a null state (treated as NONE) give false.
     */
    public boolean isBuffering() {
        int state = playbackState != null ? playbackState.getState() : PlaybackStateCompat.STATE_NONE;
        switch (state) {
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
            case PlaybackStateCompat.STATE_REWINDING:
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                return true;
            default:
                return false;
        }
    }

    /**
     * Every state isBuffering accepts, plus PLAYING; a null state gives false.
     */
    public boolean isPlaying() {
        int state = playbackState != null ? playbackState.getState() : PlaybackStateCompat.STATE_NONE;
        switch (state) {
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_REWINDING:
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                return true;
            default:
                return false;
        }
    }

    public boolean isPaused() {
        return playbackState != null && playbackState.getState() == PlaybackStateCompat.STATE_PAUSED;
    }

    /**
     * isPlaying's states plus PAUSED. STOPPED counts only while the controller still reports a
     * remote URI, and NONE, ERROR and a null state give false.
     */
    public boolean isPlayable() {
        int state = playbackState != null ? playbackState.getState() : PlaybackStateCompat.STATE_NONE;
        switch (state) {
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
            case PlaybackStateCompat.STATE_PAUSED:
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_REWINDING:
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                return true;
            case PlaybackStateCompat.STATE_STOPPED:
                return mediaServiceController != null && mediaServiceController.getRemoteUri() != null;
            default:
                return false;
        }
    }

    /**
     * Get status
     */

    @Nullable
    public MediaSessionCompat.Token getMediaSessionToken() {
        // Null until the service is bound and after onStop.
        return mediaServiceController != null ? mediaServiceController.getSessionToken() : null;
    }

    @MediaSource
    public int getMediaSource() {
        return mediaSource;
    }

    /**
     * Reports the controller's remote URI; null while unbound.
     */
    public String getStreamUrl() {
        return mediaServiceController != null ? mediaServiceController.getRemoteUri() : null;
    }

    public Song getSong() {
        return song;
    }

    public long getPosition() {
        // While playing, extrapolates from the last reported position by the time elapsed since
        // that report at the playback speed. Example: position 10000 ms reported at elapsed time
        // 50000, now 53000, at speed 1 gives 13000. In any other state the reported position
        // stands. An unknown position, or no state before binding, gives 0.
        return playbackState != null && playbackState.getPosition() != PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN
                ? (playbackState.getPosition() + (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING
                        ? (long) ((SystemClock.elapsedRealtime() - playbackState.getLastPositionUpdateTime()) * playbackState.getPlaybackSpeed())
                        : 0L))
                : 0L;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Playback controls and commands
     */

    public void play() {
        if (transportControls != null) {
            transportControls.play();
        }
    }

    public void stop() {
        // Drops any stored request so that a later connection does not start playback after the
        // user stopped it.
        playCommandOnConnected = null;
        playQueueOnConnected = null;
        if (transportControls != null) {
            // Live streams are stopped; every other source, SOURCE_UNKNOWN included, is paused.
            if (mediaSource == SOURCE_LIVE) {
                transportControls.stop();
            } else {
                transportControls.pause();
            }
        }
    }

    /**
     * Like seekTo below, a no-op while unbound.
     */
    public void error(@NonNull String message) {
        if (transportControls != null) {
            transportControls.error(message);
        }
    }

    public void seekTo(long position) {
        if (transportControls != null) {
            transportControls.seekTo(position);
        }
    }

    /**
     * Check if the given stream matches the passed in URI
     */
    public boolean isMatchingStream(@NonNull Stream stream, @NonNull String remoteUri) {
        // For Triton streams the play URI is rebuilt exactly as playStream builds it and compared
        // as a string.
        if (stream.isTritonStream()) {
            Stream.TritonValues tritonValues = stream.getTritonValues();
            // Strips only a trailing "AAC" to get the station name, e.g. "ABCAAC" becomes "ABC";
            // the full call sign is the mount. playStream builds the Triton command the same way,
            // so the URIs compared here line up.
            String stationName = tritonValues.callSign.replaceAll("AAC$", "");
            MediaServiceController.PlayCommandBuilder playCommandBuilder
                    = new MediaServiceController.PlayCommandBuilder(tritonValues.broadcasterId,
                            stationName, tritonValues.callSign, stream.getName(), "quavaren");
            return playCommandBuilder.getUri().toString().equals(remoteUri);
        } else {
            // Tries the AAC, plain, low-bandwidth AAC and low-bandwidth URLs in that order. Each
            // one goes through createStreamUri, so a match also needs the same advertising ID that
            // was in effect when playback started.
            if (stream.getAacUrl() != null && createStreamUri(stream.getAacUrl()).toString().equals(remoteUri)) {
                return true;
            }
            if (stream.getUrl() != null && createStreamUri(stream.getUrl()).toString().equals(remoteUri)) {
                return true;
            }
            if (stream.getAacUrlLowBandwidth() != null && createStreamUri(stream.getAacUrlLowBandwidth()).toString().equals(remoteUri)) {
                return true;
            }
            return stream.getUrlLowBandwidth() != null && createStreamUri(stream.getUrlLowBandwidth()).toString().equals(remoteUri);
        }
    }

    /**
     * Set up playback commands
     */

    public void playStream(@NonNull Feature feature, @NonNull Stream stream, boolean isWifi, @Nullable AudioPlayer.StreamQuality streamQuality) {
        // Builds one command, then either executes it or stores it for the connection handler.
        MediaServiceController.PlayCommandBuilder playCommandBuilder;

        if (stream.isTritonStream()) {
            Stream.TritonValues tritonValues = stream.getTritonValues();
            String stationName = tritonValues.callSign.replaceAll("AAC$", "");
            playCommandBuilder = new MediaServiceController.PlayCommandBuilder(tritonValues.broadcasterId,
                            stationName, tritonValues.callSign, stream.getName(), "quavaren");
        } else {
            String streamUrl;
            // Example: HIGH skips the low-bandwidth URLs. On Wi-Fi any quality but LOW skips them
            // too. LOW, or off Wi-Fi without HIGH, tries low-bandwidth AAC, then low-bandwidth
            // plain. Empty strings count as missing.
            if (streamQuality == AudioPlayer.StreamQuality.HIGH
                    || (isWifi && streamQuality != AudioPlayer.StreamQuality.LOW)) {
                streamUrl = null;
            } else {
                streamUrl = stream.getAacUrlLowBandwidth();
                if (streamUrl == null || streamUrl.isEmpty()) {
                    streamUrl = stream.getUrlLowBandwidth();
                }
            }
            // Falls back to full quality, AAC first. If every URL is missing the method returns
            // without sending or storing anything, so an earlier stored request stays.
            if (streamUrl == null || streamUrl.isEmpty()) {
                streamUrl = stream.getAacUrl();
                if (streamUrl == null || streamUrl.isEmpty()) {
                    streamUrl = stream.getUrl();
                    if (streamUrl == null || streamUrl.isEmpty()) {
                        Log.d(TAG, "No Stream Url");
                        return;
                    }
                }
            }

            // Plain streams use stream type 0; prerolls and files below use 1.
            playCommandBuilder = new MediaServiceController.PlayCommandBuilder(createStreamUri(streamUrl), stream.getName())
                    .streamType(0);
        }

        // Applied to Triton and plain streams alike. Metadata capture is switched off only when
        // the delimiter is exactly "*NOMETADATA*".
        playCommandBuilder.id(stream.getId())
                .mediaId(mediaIdForStream(feature, stream))
                .defaultImageUrl(stream.getImageLink())
                .metadataDelimiter(stream.getMetadataDelimiter())
                .isArtistFirstInMetadata(stream.isArtistFirst())
                .tuneGenieUrl(stream.getTuneGenieLink())
                .loadAlbumArt(stream.isHasAlbumArt())
                .captureMetadata(!"*NOMETADATA*".equals(stream.getMetadataDelimiter()));

        if (transportControls != null) {
            playCommandBuilder.execute(transportControls);
        } else {
            // Position 0 and a null queue make onServiceConnected take the single-command branch.
            playCommandOnConnected = playCommandBuilder;
            playPositionOnConnected = 0;
            playQueueOnConnected = null;
        }
    }

    public void playPreroll(@NonNull Feature feature, @NonNull Stream stream, @NonNull String uri, @NonNull String comment, @Nullable String defaultImageUrl) {
        // The preroll media ID prefix makes onMediaIdChanged report SOURCE_PREROLL; metadata
        // capture is off for this one-shot clip.
        MediaServiceController.PlayCommandBuilder playCommandBuilder
                = new MediaServiceController.PlayCommandBuilder(Uri.parse(uri), comment)
                .mediaId(mediaIdForPreroll(feature, stream))
                .defaultImageUrl(defaultImageUrl)
                .streamType(1)
                .captureMetadata(false);
        if (transportControls != null) {
            playCommandBuilder.execute(transportControls);
        } else {
            playCommandOnConnected = playCommandBuilder;
            playPositionOnConnected = 0;
            playQueueOnConnected = null;
        }
    }

    public void playPodcast(@NonNull AudioRssFeed podcast, @NonNull FeedItem feedItem, @Nullable List<FeedItem> fullQueue) {
        // With no full queue the episode plays alone. indexOf uses equals, so the first equal item
        // fixes the start position.
        List<FeedItem> queueItems = fullQueue == null ? Collections.singletonList(feedItem) : fullQueue;
        int playPosition = queueItems.indexOf(feedItem);
        // An episode missing from the list is put in front of it, so it plays first.
        if (playPosition < 0) {
            List<FeedItem> prependedQueueItems = new ArrayList<>(queueItems.size() + 1);
            prependedQueueItems.add(feedItem);
            prependedQueueItems.addAll(queueItems);

            queueItems = prependedQueueItems;
            playPosition = 0;
        }

        int queueItemSize = queueItems.size();
        int startIndex = 0;
        int endIndex = queueItemSize;
        // Example: 40 items and position 30 give endIndex min(40, 55) = 40, startIndex 15 and
        // position 15; position 5 gives endIndex 30, startIndex 5 and position 0. The chosen item
        // leads the window unless it is near the end of the list.
        if (queueItemSize > MAX_QUEUE_ITEMS) {
            endIndex = Math.min(queueItemSize, playPosition + MAX_QUEUE_ITEMS);
            startIndex = Math.max(0, endIndex - MAX_QUEUE_ITEMS);
            playPosition -= startIndex;
        }

        List<QueueItem> queue = new ArrayList<>(endIndex - startIndex);
        boolean titleIsHtml = podcast.getTitleTag().isHtml;

        for (int i = startIndex; i < endIndex; i++) {
            FeedItem queueItem = queueItems.get(i);
            DownloadManager.Download download = downloadManager.getDownload(queueItem);

            Uri streamUri = Uri.parse(queueItem.getMediaLink());
            Uri localStreamUri = null;
            // A downloaded file is used only when its name is not in activeDownloads; the remote
            // URI is always kept alongside it.
            if (download != null && (activeDownloads == null || !activeDownloads.contains(download.fileName))) {
                File downloadFile = new File(download.filePath);
                localStreamUri = Uri.fromFile(downloadFile);
            }

            // HTML titles, as flagged by the feed's title tag, are converted to plain text.
            String title = titleIsHtml ? HtmlCompat.fromHtml(queueItem.getTitle(), HtmlCompat.FROM_HTML_MODE_LEGACY).toString() : queueItem.getTitle();
            // A null or empty item image falls back to the feed's default image.
            String defaultImageUrl = queueItem.getImageLink() != null && !queueItem.getImageLink().isEmpty()
                    ? queueItem.getImageLink()
                    : podcast.getDefaultImage();

            queue.add(new QueueItem(streamUri, localStreamUri != null ? localStreamUri.toString() : null, title, defaultImageUrl, mediaIdForPodcast(podcast, queueItem)));
        }

        if (transportControls != null) {
            // Auto-advance is set before the queue so the new queue uses the current setting.
            transportControls.setQueueAutoAdvance(autoPlay);
            transportControls.setQueue(playPosition, queue);
            transportControls.play();
        } else {
            // Clearing the command makes the connection handler take the queue branch.
            playPositionOnConnected = playPosition;
            playQueueOnConnected = queue;
            playCommandOnConnected = null;
        }
    }

    public void playSoundCloud(@NonNull SoundCloud soundCloud, @NonNull SoundCloudTrack track, @Nullable ArrayAdapter<SoundCloudTrack> adapter) {
        int playPosition = 0;
        List<QueueItem> queue;
        // With no adapter, or a track the adapter does not contain, the queue holds just this
        // track at position 0.
        if (adapter == null) {
            queue = Collections.singletonList(new QueueItem(Uri.parse(track.getStreamUrl(soundCloud.getClientId())),
                    track.getTitle(), null, mediaIdForSoundcloud(soundCloud, track)));
        } else {
            playPosition = adapter.getPosition(track);
            if (playPosition < 0) {
                playPosition = 0;
                queue = Collections.singletonList(new QueueItem(Uri.parse(track.getStreamUrl(soundCloud.getClientId())),
                        track.getTitle(), null, mediaIdForSoundcloud(soundCloud, track)));
            } else {
                // Same windowing as playPodcast; null adapter entries are left out of the queue.
                int startIndex = 0;
                int endIndex = adapter.getCount();
                if (endIndex > MAX_QUEUE_ITEMS) {
                    endIndex = Math.min(endIndex, playPosition + MAX_QUEUE_ITEMS);
                    startIndex = Math.max(0, endIndex - MAX_QUEUE_ITEMS);
                    playPosition -= startIndex;
                }

                queue = new ArrayList<>(endIndex - startIndex);
                for (int i = startIndex; i < endIndex; i++) {
                    SoundCloudTrack queueTrack = adapter.getItem(i);
                    if (queueTrack != null) {
                        queue.add(new QueueItem(Uri.parse(queueTrack.getStreamUrl(soundCloud.getClientId())),
                                queueTrack.getTitle(), null, mediaIdForSoundcloud(soundCloud, queueTrack)));
                    }
                }
            }
        }

        if (transportControls != null) {
            transportControls.setQueueAutoAdvance(autoPlay);
            transportControls.setQueue(playPosition, queue);
            transportControls.play();
        } else {
            playPositionOnConnected = playPosition;
            playQueueOnConnected = queue;
            playCommandOnConnected = null;
        }
    }

    public void playFile(@NonNull Uri fileUri, @NonNull String comment, @Nullable String defaultImageUrl) {
        // No media ID is set here, so mediaSource follows whatever ID the service reports for the
        // file.
        MediaServiceController.PlayCommandBuilder playCommandBuilder = new MediaServiceController.PlayCommandBuilder(fileUri, comment)
            .streamType(1)
            .captureMetadata(false)
            .defaultImageUrl(defaultImageUrl);
        if (transportControls != null) {
            playCommandBuilder.execute(transportControls);
        } else {
            playCommandOnConnected = playCommandBuilder;
            playPositionOnConnected = 0;
            playQueueOnConnected = null;
        }
    }

    /**
     * Events
     */

    private void onMediaIdChanged() {
        Log.d(TAG, "onMediaIdChanged");
        // Podcast-feed IDs and any unmatched prefix give SOURCE_UNKNOWN; a null ID does too.
        int newMediaSource = SOURCE_UNKNOWN;
        if (mediaId != null) {
            if (mediaId.startsWith(AudioManager.MEDIA_ID_STREAM_PREFIX)) {
                newMediaSource = SOURCE_LIVE;
            } else if (mediaId.startsWith(AudioManager.MEDIA_ID_PODCAST_EPISODE_PREFIX)) {
                newMediaSource = SOURCE_PODCAST;
            } else if (mediaId.startsWith(AudioManager.MEDIA_ID_SOUNDCLOUD_PREFIX)) {
                newMediaSource = SOURCE_SOUNDCLOUD;
            } else if (mediaId.startsWith(AudioManager.MEDIA_ID_PREROLL_PREFIX)) {
                newMediaSource = SOURCE_PREROLL;
            }
        }
        if (newMediaSource != mediaSource) {
            mediaSource = newMediaSource;
        }

        // During the replay in onServiceConnected, connected is still false, so the hook stays
        // silent there; subclasses read the getters in onConnected instead.
        if (connected) {
            onMediaIdChanged(mediaId);
        }
    }

    /**
     * Runs after the stored request has been sent and connected is true, so the getters already
     * reflect the service's state.
     */
    protected void onConnected() {
    }

    protected void onMediaIdChanged(@Nullable String mediaId) {
    }

    /**
     * Called only when the song changes by equals, or becomes null, while connected.
     */
    protected void onNewSong(@Nullable Song song) {
    }

    /**
     * Like onTritonAd, queried from the controller on every playback state change while connected,
     * not only when an ad first appears.
     */
    protected void onDfpAd(@NonNull DfpAd ad) {
    }

    protected void onTritonAd(@NonNull Bundle extras) {
    }

    protected void onPlaybackStateChanged(@PlaybackState int playbackState) {
    }

    /**
     * Internal
     */

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            try {
                // The cast assumes the binder is MediaService's LocalBinder.
                mediaServiceBinder = (MediaService.LocalBinder) service;

                MediaSessionCompat.Token token = mediaServiceBinder.getMediaToken();
                mediaServiceController = new MediaServiceController(context, token);
                transportControls = mediaServiceController.getTransportControls();

                MediaSessionDelegate delegate = mediaSessionDelegate;
                if (delegate != null) {
                    mediaServiceBinder.setMediaSessionDelegate(delegate);
                }

                mediaServiceController.registerCallback(mediaControllerCallback);
                // Replays the current state and metadata so the cached fields are filled; the
                // hooks stay silent because connected is still false.
                mediaControllerCallback.onPlaybackStateChanged(mediaServiceController.getPlaybackState());
                mediaControllerCallback.onMetadataChanged(mediaServiceController.getMetadata());

                MediaServiceController.PlayCommandBuilder playCommandBuilder = playCommandOnConnected;
                MediaServiceController.TransportControls tc = transportControls;
                // A stored single command takes priority; it is run once and then both stored
                // forms are cleared.
                if (playCommandBuilder != null) {
                    playCommandBuilder.execute(tc);
                    playCommandOnConnected = null;

                    // Clear the pending queue values
                    playPositionOnConnected = 0;
                    playQueueOnConnected = null;
                } else {
                    List<QueueItem> pendingPlayQueue = playQueueOnConnected;
                    if (pendingPlayQueue != null) {
                        tc.setQueueAutoAdvance(autoPlay);

                        Log.d(TAG, "playQueueOnConnected set: " + mediaId + " <> " + pendingPlayQueue.get(playPositionOnConnected).getMediaId());
                        // The queue is sent only if the service is not already on the target item,
                        // judged by comparing the replayed media ID with the stored item's ID;
                        // auto-advance is set either way.
                        if (mediaId == null || !mediaId.equals(pendingPlayQueue.get(playPositionOnConnected).getMediaId())) {
                            tc.setQueue(playPositionOnConnected, pendingPlayQueue);
                            tc.play();
                        }

                        // Cleared in both cases so the queue is used at most once.
                        playPositionOnConnected = 0;
                        playQueueOnConnected = null;
                    }
                }

                // Set only after the stored request has been handled, so hooks never fire for the
                // replayed state.
                connected = true;

                onConnected();
            } catch (RemoteException re) {
                // If connecting fails, connected stays false and the hooks remain silent.
                Log.e(TAG, "Error connecting to media service.", re);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            // The controller and transport controls are not cleared here, only the binder and the
            // connected flag.
            connected = false;
            mediaServiceBinder = null;
        }
    };

    /**
     * Keeps the cached fields in sync with the service session and forwards changes to the
     * subclass hooks.
     */
    private final MediaControllerCompat.Callback mediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat playbackState) {
            Log.d(TAG, "onPlaybackStateChanged: " + playbackState);
            // Stored even while not connected, so the state getters work during the replay.
            AudioManager.this.playbackState = playbackState;

            if (connected) {
                // A null state is reported as STATE_NONE.
                AudioManager.this.onPlaybackStateChanged(playbackState != null
                        ? stateToPlaybackState(playbackState.getState())
                        : STATE_NONE
                );

                if (mediaServiceController != null) {
                    // The controller is asked for both ad types on every state change.
                    DfpAd dfpAd = mediaServiceController.getDfpAd();
                    if (dfpAd != null) {
                        AudioManager.this.onDfpAd(dfpAd);
                    }

                    Bundle extras = mediaServiceController.getTritonAd();
                    if (extras != null) {
                        AudioManager.this.onTritonAd(extras);
                    }
                }
            }
        }

        @Override
        public void onMetadataChanged(@Nullable MediaMetadataCompat metadata) {
            Log.d(TAG, "onMetadataChanged: " + metadata);
            // Null metadata resets duration, song and media ID; the media ID reset sets
            // mediaSource back to SOURCE_UNKNOWN.
            if (metadata == null) {
                duration = 0;
                if (song != null) {
                    song = null;
                    if (connected) {
                        AudioManager.this.onNewSong(null);
                    }
                }

                if (mediaId != null) {
                    mediaId = null;
                    AudioManager.this.onMediaIdChanged();
                }
            } else {
                // MediaMetadataCompat.getLong returns 0 when the key is absent, so a missing
                // duration reads as 0.
                duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);

                Song song = Song.createFromMediaMetadata(metadata);
                // Compared with equals, so a repeated identical metadata update does not fire
                // onNewSong again.
                if (!Objects.equals(AudioManager.this.song, song)) {
                    AudioManager.this.song = song;

                    if (connected) {
                        AudioManager.this.onNewSong(song);
                    }
                }

                String mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                // A changed media ID, including a new null value, recomputes mediaSource before
                // the hook is considered.
                if (!Objects.equals(AudioManager.this.mediaId, mediaId)) {
                    AudioManager.this.mediaId = mediaId;

                    AudioManager.this.onMediaIdChanged();
                }
            }
        }
    };

    @NonNull
    private Uri createStreamUri(@NonNull String uriString) {
        Uri uri = Uri.parse(uriString);
        if (advertisingId != null && uri.getHost() != null && uri.getHost().contains(MATCH_AD_ID)) {
            uri = uri.buildUpon().appendQueryParameter(PARAM_AD_ID, PREFIX_AD_ID + advertisingId).build();
        }
        return uri;
    }

    /**
     * CONNECTING and the SKIPPING states fall through to STATE_NONE, as do any values not listed.
     */
    private static int stateToPlaybackState(int state) {
        switch (state) {
            case PlaybackStateCompat.STATE_ERROR:
                return AudioManager.STATE_ERROR;
            case PlaybackStateCompat.STATE_BUFFERING:
                return AudioManager.STATE_BUFFERING;
            case PlaybackStateCompat.STATE_PLAYING:
                return AudioManager.STATE_PLAYING;
            case PlaybackStateCompat.STATE_STOPPED:
                return AudioManager.STATE_STOPPED;
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
                return AudioManager.STATE_FAST_FORWARDING;
            case PlaybackStateCompat.STATE_REWINDING:
                return AudioManager.STATE_REWINDING;
            case PlaybackStateCompat.STATE_PAUSED:
                return AudioManager.STATE_PAUSED;
            case PlaybackStateCompat.STATE_NONE:
            default:
                return AudioManager.STATE_NONE;
        }
    }

    /**
     * Source-retention IntDef restricting the values of ints annotated with PlaybackState to the
     * STATE_ constants.
     */
    @IntDef({STATE_NONE, STATE_STOPPED, STATE_PAUSED, STATE_PLAYING, STATE_FAST_FORWARDING, STATE_REWINDING, STATE_BUFFERING, STATE_ERROR})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PlaybackState {
    }

    /**
     * Source-retention IntDef restricting the values of ints annotated with MediaSource to the
     * SOURCE_ constants.
     */
    @IntDef({SOURCE_UNKNOWN, SOURCE_LIVE, SOURCE_PODCAST, SOURCE_SOUNDCLOUD, SOURCE_PREROLL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface MediaSource {
    }
}
