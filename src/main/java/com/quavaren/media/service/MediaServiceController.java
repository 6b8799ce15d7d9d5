package com.quavaren.media.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quavaren.media.DfpAd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Convenience wrapper for MediaControllerCompat.
 *
 * Delegates or translates its methods to the MediaControllerCompat instance.
 */
public class MediaServiceController {
    /**
     * Wrapped controller. The constructor registers a callback on it, so the cached queue below is
     * cleared whenever the session's queue changes.
     */
    private final MediaControllerCompat _mediaController;
    private @Nullable TransportControls _transportControls;
    private @Nullable List<QueueItem> _queueItems;

    /**
     * The constructor throws RemoteException because MediaControllerCompat's constructor can. The
     * callback is registered here so that _queueItems is invalidated from the very first queue
     * change.
     */
    public MediaServiceController(Context context, MediaSessionCompat.Token token) throws RemoteException {
        _mediaController = new MediaControllerCompat(context, token);
        // Without this callback, getQueue would keep returning the items it converted first, even
        // after the session replaced its queue.
        _mediaController.registerCallback(new MediaControllerCallback());
    }

    public void adjustVolume(int direction, int flags) {
        _mediaController.adjustVolume(direction, flags);
    }

    public boolean dispatchMediaButtonEvent(KeyEvent event) {
        return _mediaController.dispatchMediaButtonEvent(event);
    }

    public Bundle getExtras() {
        return _mediaController.getExtras();
    }

    public long getFlags() {
        return _mediaController.getFlags();
    }

    public Object getMediaController() {
        return _mediaController.getMediaController();
    }

    public MediaMetadataCompat getMetadata() {
        return _mediaController.getMetadata();
    }

    /**
     * Returns null when there is no playback state, the state has no extras, or the "originalUri"
     * key is absent.
     */
    public String getOriginalUri() {
        PlaybackStateCompat state = _mediaController.getPlaybackState();
        Bundle extras = state != null ? state.getExtras() : null;
        return extras != null ? extras.getString("originalUri") : null;
    }

    public String getPackageName() {
        return _mediaController.getPackageName();
    }

    public MediaControllerCompat.PlaybackInfo getPlaybackInfo() {
        return _mediaController.getPlaybackInfo();
    }

    public PlaybackStateCompat getPlaybackState() {
        return _mediaController.getPlaybackState();
    }

    /**
     * Lazily converts the session queue into QueueItem objects and caches the result. The cache is
     * refilled whenever it is empty, which is what onQueueChanged leaves behind. Returns null if
     * the session queue has never had items since this object was created.
     */
    public List<QueueItem> getQueue() {
        if (_queueItems == null || _queueItems.size() == 0) {
            List<MediaSessionCompat.QueueItem> queueItems = _mediaController.getQueue();
            if (queueItems != null && queueItems.size() > 0) {
                // The list is created once and afterwards only cleared and refilled in place. A
                // list returned earlier is the same object, so it changes when the session's queue
                // changes.
                if (_queueItems == null) _queueItems = new ArrayList<>(queueItems.size());
                for (MediaSessionCompat.QueueItem qitem : queueItems) {
                    _queueItems.add(QueueItem.fromMediaQueueItem(qitem));
                }
            }
        }

        return _queueItems;
    }

    /**
     * Returns -1 when there is no state, no extras, or no "queuePosition" key.
     */
    public int getQueuePosition() {
        PlaybackStateCompat state = _mediaController.getPlaybackState();
        Bundle extras = state != null ? state.getExtras() : null;
        return extras != null ? extras.getInt("queuePosition", -1) : -1;
    }

    /**
     * Prefers the cached size. Otherwise it asks the session directly without filling the cache,
     * and returns 0 for a null queue.
     */
    public int getQueueSize() {
        if (_queueItems != null && _queueItems.size() != 0) return _queueItems.size();
        List<MediaSessionCompat.QueueItem> queue = _mediaController.getQueue();
        return queue != null ? queue.size() : 0;
    }

    public CharSequence getQueueTitle() {
        return _mediaController.getQueueTitle();
    }

    public int getRatingType() {
        return _mediaController.getRatingType();
    }

    /**
     * Falls back to "originalUri" when "remoteUri" is absent. Returns null only when there are no
     * extras or neither key is set.
     */
    public String getRemoteUri() {
        PlaybackStateCompat state = _mediaController.getPlaybackState();
        Bundle extras = state != null ? state.getExtras() : null;
        if (extras != null) {
            String remoteUri = extras.getString("remoteUri");
            return remoteUri != null ? remoteUri : extras.getString("originalUri");
        }

        return null;
    }

    @Nullable
    public MediaServiceError getPlaybackError() {
        PlaybackStateCompat state = _mediaController.getPlaybackState();
        Bundle extras = state != null ? state.getExtras() : null;

        if (extras != null && extras.containsKey("error")) {
            // The extras must be given this class loader before getParcelable. Otherwise the
            // bundle cannot find MediaServiceError when it unparcels the value.
            extras.setClassLoader(MediaServiceError.class.getClassLoader());
            return extras.getParcelable("error");
        }

        return null;
    }

    public PendingIntent getSessionActivity() {
        return _mediaController.getSessionActivity();
    }

    public MediaSessionCompat.Token getSessionToken() {
        return _mediaController.getSessionToken();
    }

    /**
     * Created on first use, then the same wrapper is returned on every call.
     */
    public TransportControls getTransportControls() {
        if (_transportControls == null) {
            _transportControls = new TransportControls(_mediaController.getTransportControls());
        }
        return _transportControls;
    }

    /**
     * Returns the cue-point bundle of the first custom action named TRITON_AD. Returns null if
     * there is no such action or it has no cue point.
     */
    @Nullable
    public Bundle getTritonAd() {
        PlaybackStateCompat state = _mediaController.getPlaybackState();
        Bundle result = null;
        if (state != null) {
            List<PlaybackStateCompat.CustomAction> actions = state.getCustomActions();
            if (actions != null && !actions.isEmpty()) {
                for (PlaybackStateCompat.CustomAction action : actions) {
                    if ("com.quavaren.media.service.TRITON_AD".equals(action.getAction())) {
                        Bundle extras = action.getExtras();
                        if (extras != null) {
                            result = extras.getBundle("com.quavaren.media.service.TRITON_CUE_POINT");
                        }

                        // Stops at the first matching action even when it carried no extras, so
                        // later actions with the same name are never examined.
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same lookup as getTritonAd, but for the first DFP_AD action. Its nested bundle is converted
     * with DfpAd.fromBundle.
     */
    @Nullable
    public DfpAd getDfpAd() {
        PlaybackStateCompat state = _mediaController.getPlaybackState();
        DfpAd result = null;
        if (state != null) {
            List<PlaybackStateCompat.CustomAction> actions = state.getCustomActions();
            if (actions != null && !actions.isEmpty()) {
                for (PlaybackStateCompat.CustomAction action : actions) {
                    if ("com.quavaren.media.service.DFP_AD".equals(action.getAction())) {
                        Bundle extras = action.getExtras();
                        Bundle bundle = extras != null ? extras.getBundle("com.quavaren.media.service.DFP_AD") : null;
                        if (bundle != null) {
                            result = DfpAd.fromBundle(bundle);
                        }

                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * False when there is no state, no extras, or the key is absent, since Bundle.getBoolean
     * defaults to false.
     */
    public boolean isQueueAutoAdvance() {
        PlaybackStateCompat state = _mediaController.getPlaybackState();
        Bundle extras = state != null ? state.getExtras() : null;
        return extras != null && extras.getBoolean("queueAutoAdvance");
    }

    public boolean isStreaming() {
        PlaybackStateCompat state = _mediaController.getPlaybackState();
        Bundle extras = state != null ? state.getExtras() : null;
        return extras != null && extras.getBoolean("isStreaming");
    }

    public void registerCallback(MediaControllerCompat.Callback callback, Handler handler) {
        _mediaController.registerCallback(callback, handler);
    }

    public void registerCallback(MediaControllerCompat.Callback callback) {
        _mediaController.registerCallback(callback);
    }

    public void sendCommand(String command, Bundle args, ResultReceiver cb) {
        _mediaController.sendCommand(command, args, cb);
    }

    public void setVolumeTo(int value, int flags) {
        _mediaController.setVolumeTo(value, flags);
    }

    public void unregisterCallback(MediaControllerCompat.Callback callback) {
        _mediaController.unregisterCallback(callback);
    }

    /**
     * Plain transport calls pass straight through. The session-specific operations are sent as
     * custom commands through sendCommand, with no result receiver, so the caller gets no
     * acknowledgement.
     */
    public final class TransportControls {
        private final MediaControllerCompat.TransportControls _transportControls;

        private TransportControls(MediaControllerCompat.TransportControls transportControls) {
            _transportControls = transportControls;
        }

        /**
         * Report an error to the session.
         */
        public void error(String message) {
            // The message travels under the "message" key. A null message is still sent with that
            // key present.
            Bundle args = new Bundle(1);
            args.putString("message", message);
            _mediaController.sendCommand("com.quavaren.media.service.COMMAND_ERROR", args, null);
        }

        public void pause() {
            _transportControls.pause();
        }

        public void play() {
            _transportControls.play();
        }

        public void playFromUri(Uri uri, Bundle extras) {
            _transportControls.playFromUri(uri, extras);
        }

        /**
         * Send the restart command to the session.
         */
        public void restart() {
            _mediaController.sendCommand("com.quavaren.media.service.COMMAND_RESTART", null, null);
        }

        public void seekTo(long pos) {
            _transportControls.seekTo(pos);
        }

        /**
         * Build a new queue
         * @param currentIndex the current item
         * @param items The new list of items to add as a queue.
         */
        public void setQueue(int currentIndex, List<? extends QueueItem> items) {
            setQueue(currentIndex, items, null);
        }

        /**
         * Build a new queue
         * @param currentIndex the current item
         * @param items The new list of items to add as a queue.
         * @param title Optional queue title
         */
        public void setQueue(int currentIndex, List<? extends QueueItem> items, String title) {
            // putParcelableArrayList needs an ArrayList, so the items are copied. items must not
            // be null, because the ArrayList copy constructor throws on null.
            ArrayList<QueueItem> list = new ArrayList<>(items);
            Bundle args = new Bundle(3);
            args.putInt("currentIndex", currentIndex);
            args.putParcelableArrayList("queue", list);
            // A null title is stored as a present key holding null, not left out.
            args.putString("queueTitle", title);
            _mediaController.sendCommand("com.quavaren.media.service.COMMAND_SET_QUEUE", args, null);
        }

        /**
         * Enable or disable auto advancing of the queue.
         *
         * @param advance True to auto advance, False to disable
         */
        public void setQueueAutoAdvance(boolean advance) {
            // Auto advance is switched with two separate commands rather than one command carrying
            // a boolean argument.
            _mediaController.sendCommand(advance ? "com.quavaren.media.service.COMMAND_QUEUE_AUTO_ADVANCE_ON" :
                    "com.quavaren.media.service.COMMAND_QUEUE_AUTO_ADVANCE_OFF", null, null);
        }

        /**
         * Update the queue's title
         * @param title The title
         */
        public void setQueueTitle(String title) {
            Bundle args = new Bundle(1);
            args.putString("queueTitle", title);
            _mediaController.sendCommand("com.quavaren.media.service.COMMAND_SET_QUEUE_TITLE", args, null);
        }

        public void skipToNext() {
            _transportControls.skipToNext();
        }

        public void skipToPrevious() {
            _transportControls.skipToPrevious();
        }

        public void skipToQueueItem(long id) {
            _transportControls.skipToQueueItem(id);
        }

        public void stop() {
            _transportControls.stop();
        }

        public void setPlaybackSpeed(float speed) {
            Bundle args = new Bundle(1);
            args.putFloat("playbackSpeed", speed);
            _mediaController.sendCommand("com.quavaren.media.service.COMMAND_PLAYBACK_SPEED", args, null);
        }
    }

    /**
     * Keeps the getQueue cache consistent with the session.
     */
    private class MediaControllerCallback extends MediaControllerCompat.Callback {
        /**
         * Manage the cached queue items. If any change is made to the queue items, just clear
         * the list so it can be reloaded.
         *
         * @param queue A list of items in the current play queue.
         */
        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            // The list is cleared rather than set to null, so the next getQueue reloads into the
            // same list and getQueueSize falls back to asking the session.
            if (_queueItems != null) _queueItems.clear();
        }
    }

    /**
     * Parses the URI made by the Triton PlayCommandBuilder constructor. The path must have exactly
     * three segments: broadcaster, station and mount. For example, path /b/s/m?dist=x gives those
     * three strings plus targeting_params {dist=x}. Any other scheme or segment count returns
     * null.
     */
    @Nullable
    static Bundle createTritonBundleFromUri(@NonNull Uri uri) {
        String scheme = uri.getScheme();
        if ("x-triton".equals(scheme)) {
            List<String> segments = uri.getPathSegments();
            if (segments.size() == 3) {
                Bundle tritonBundle = new Bundle(5);
                tritonBundle.putString("station_broadcaster", segments.get(0));
                tritonBundle.putString("station_name", segments.get(1));
                tritonBundle.putString("station_mount", segments.get(2));
                String dist = uri.getQueryParameter("dist");
                if (dist != null && !dist.isEmpty()) {
                    // An empty or missing dist leaves out targeting_params entirely, matching the
                    // builder, which does not append an empty dist.
                    HashMap<String, Serializable> adParams = new HashMap<>(1);
                    adParams.put("dist", dist);
                    tritonBundle.putSerializable("targeting_params", adParams);
                }
                return tritonBundle;
            }
        }
        return null;
    }

    /**
     * Collects stream extras for one play request. The request is then run either through
     * TransportControls.playFromUri or by starting MediaService with an intent.
     */
    public static final class PlayCommandBuilder {
        private final Bundle _extras;
        private final Uri _uri;

        /**
         * Build a new stream request using the given URI
         * @param uri the stream URI
         * @param name The name of the content, as the user would want to see it.
         */
        public PlayCommandBuilder(@NonNull Uri uri, @NonNull String name) {
            // All builder setters write into this bundle, and both execute methods send it
            // unchanged.
            _extras = new Bundle(16);
            _uri = uri;
            _extras.putString("name", name);
        }

        /**
         * Convenience builder to create an x-triton URI
         * @param name The name of the content, as the user would want to see it.
         * @param broadcaster The Triton broadcaster code
         * @param stationName The Triton station code
         * @param mount The Triton stream name
         */
        public PlayCommandBuilder(@NonNull String broadcaster, @NonNull String stationName,
                                  @NonNull String mount, @NonNull String name) {
            this(broadcaster, stationName, mount, name, null);
        }

        /**
         * Convenience builder to create an x-triton URI
         * @param name The name of the content, as the user would want to see it.
         * @param broadcaster The Triton broadcaster code
         * @param stationName The Triton station code
         * @param mount The Triton stream name
         * @param dist Ad targeting parameter
         */
        public PlayCommandBuilder(@NonNull String broadcaster, @NonNull String stationName,
                                  @NonNull String mount, @NonNull String name,
                                  @Nullable String dist) {
            // Builds the x-triton URI that createTritonBundleFromUri parses back. No authority is
            // set, so broadcaster, station and mount remain three path segments, which is the
            // count the parser requires.
            Uri.Builder builder = new Uri.Builder().scheme("x-triton")
                    .appendPath(broadcaster)
                    .appendPath(stationName)
                    .appendPath(mount);

            if (dist != null && !dist.isEmpty()) {
                builder.appendQueryParameter("dist", dist);
            }

            _uri = builder.build();
            _extras = new Bundle(16);
            _extras.putString("name", name);
        }

        /**
         * Set a separate remote URL for the stream
         * @param remoteUrl URL here
         * @return the builder for chaining
         */
        public PlayCommandBuilder remoteUrl(String remoteUrl) {
            _extras.putString("remoteUrl", remoteUrl);
            return this;
        }

        /**
         * Set the id of the item.
         * @param id Any unique int for this item
         * @return the builder for chaining
         */
        public PlayCommandBuilder id(int id) {
            _extras.putInt("id", id);
            return this;
        }

        /**
         * Specify a URL for an album image or station logo.
         * @param url A fully qualified URL to the album art for this stream.
         * @return the builder for chaining
         */
        public PlayCommandBuilder defaultImageUrl(String url) {
            _extras.putString("imageUrl", url);
            return this;
        }

        /**
         * Set the content type of the stream.
         *
         * @param type Set defaults based on the actual stream type
         * @return the builder for chaining
         */
        public PlayCommandBuilder streamType(int type) {
            _extras.putInt("type", type);
            return this;
        }

        /**
         * Set how metadata is delimited. Use if setting {@link #captureMetadata(boolean)} to true.
         *
         * @param delimiter The string used to delimit metadata
         * @return the builder for chaining
         */
        public PlayCommandBuilder metadataDelimiter(String delimiter) {
            _extras.putString("metadataDelimiter", delimiter);
            return this;
        }

        /**
         * Is the artist listed before the title, or is the title listed before the artist
         * @param artistFirstInMetadata If true, sets metadata as "Artist {delimiter} Title".
         *                              If false, sets metadata as "Title {delimiter} Artist".
         * @return the builder for chaining
         */
        public PlayCommandBuilder isArtistFirstInMetadata(boolean artistFirstInMetadata) {
            _extras.putBoolean("isArtistFirst", artistFirstInMetadata);
            return this;
        }

        /**
         * Capture the stream metadata.
         * @param capture Should we capture the metadata
         * @return the builder for chaining
         */
        public PlayCommandBuilder captureMetadata(boolean capture) {
            _extras.putBoolean("captureMetadata", capture);
            return this;
        }

        /**
         * Should we attempt to show album art from MP3s or MP4s
         * @param load If true, we will try to load and display album art from the stream
         * @return the builder for chaining
         */
        public PlayCommandBuilder loadAlbumArt(boolean load) {
            _extras.putBoolean("loadAlbumArt", load);
            return this;
        }

        /**
         * Optional URL to use for TuneGenie.
         * @param tuneGenieUrl TuneGenie URL here
         * @return the builder for chaining
         */
        public PlayCommandBuilder tuneGenieUrl(String tuneGenieUrl) {
            _extras.putString("tuneGenieUrl", tuneGenieUrl);
            return this;
        }

        /**
         * Set Nielsen parameters.
         * @param appId Your Nielsen app ID here, provided by Nielsen
         * @param metadata Nielsen metadata, see the Nielsen documentation
         * @param channel The Nielsen channel using Nielsen Channel IDs (NCIs)
         * @return the builder for chaining
         */
        public PlayCommandBuilder nielsen(String appId, String metadata, String channel) {
            _extras.putString("nielsenAppInfo", appId);
            _extras.putString("nielsenMetadata", metadata);
            _extras.putString("nielsenChannel", channel);
            return this;
        }

        /**
         * Set media ID.
         * @param mediaId The media ID
         * @return builder
         */
        public PlayCommandBuilder mediaId(String mediaId) {
            _extras.putString("mediaId", mediaId);
            return this;
        }

        /**
         * Set subtitle. String is optional.
         * @param subtitle Subtitle
         * @return builder
         */
        public PlayCommandBuilder subtitle(String subtitle) {
            _extras.putString("subtitle", subtitle);
            return this;
        }

        /**
         * Set the playback speed.
         * @param speed The playback speed
         * @return the builder for chaining
         */
        public PlayCommandBuilder playbackSpeed(float speed) {
            _extras.putFloat("playbackSpeed", speed);
            return this;
        }

        public PlayCommandBuilder preRoll(String preRoll) {
            _extras.putString("preRoll", preRoll);
            return this;
        }

        public Uri getUri() {
            return _uri;
        }

        /**
         * Sends the URI and extras as a playFromUri request through an already connected
         * controller.
         */
        public void execute(TransportControls transportControls) {
            transportControls.playFromUri(_uri, _extras);
        }

        /**
         * Starts MediaService directly, with the URI as the intent data and the extras under
         * AUDIO_STREAM_INFO. Unlike the other execute method, this one does not need a connected
         * controller.
         */
        public void execute(@NonNull Context context) {
            Intent intent = new Intent(Intent.ACTION_VIEW, _uri, context, MediaService.class)
                    .putExtra("com.quavaren.media.AUDIO_STREAM_INFO", _extras);
            MediaService.safeStart(context, intent);
        }
    }
}
