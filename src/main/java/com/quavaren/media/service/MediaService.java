/*
 * Drives one playback at a time through the session. Each request goes through play(), which stops
 * the previous one and publishes metadata from the request's extras. It then starts either
 * Triton's player or a MediaPlayer prepared asynchronously, and for streams an optional thread
 * that reads ICY titles. Session callbacks and commands change shared fields such as _request,
 * _queue, _queueIndex, _speed and _state, and each change ends in publishState, which rebuilds the
 * whole playback state from those fields. Late callbacks from replaced players or readers are
 * dropped by comparing them with the current field.
 */
package com.quavaren.media.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quavaren.media.DfpAd;
import com.quavaren.stub.triton.TritonPlayer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays audio through a MediaSessionCompat: a URI or the items of a queue with
 * android.media.MediaPlayer, and x-triton stations with Triton's player. Its state, metadata and
 * queue are read through the session's token, which {@link LocalBinder} hands out.
 */
public class MediaService extends Service {
    private static final String TAG = "MediaService";

    /**
     * Key of the bundle that an ACTION_VIEW start intent carries; onStartCommand uses it as the
     * request's extras.
     */
    public static final String EXTRA_AUDIO_STREAM_INFO = "com.quavaren.media.AUDIO_STREAM_INFO";

    /**
     * Command names handled by onCommand; each reads its arguments from the command's extras.
     */
    public static final String COMMAND_ERROR = "com.quavaren.media.service.COMMAND_ERROR";
    public static final String COMMAND_RESTART = "com.quavaren.media.service.COMMAND_RESTART";
    public static final String COMMAND_SET_QUEUE = "com.quavaren.media.service.COMMAND_SET_QUEUE";
    public static final String COMMAND_SET_QUEUE_TITLE = "com.quavaren.media.service.COMMAND_SET_QUEUE_TITLE";
    public static final String COMMAND_QUEUE_AUTO_ADVANCE_ON = "com.quavaren.media.service.COMMAND_QUEUE_AUTO_ADVANCE_ON";
    public static final String COMMAND_QUEUE_AUTO_ADVANCE_OFF = "com.quavaren.media.service.COMMAND_QUEUE_AUTO_ADVANCE_OFF";
    public static final String COMMAND_PLAYBACK_SPEED = "com.quavaren.media.service.COMMAND_PLAYBACK_SPEED";
    /**
     * Custom action names that publishState adds to carry ad data. onCustomAction never forwards
     * them to the delegate.
     */
    public static final String TRITON_AD = "com.quavaren.media.service.TRITON_AD";
    /**
     * Key of the cue point bundle inside the Triton action's extras; DFP_AD serves both as action
     * name and as extras key.
     */
    public static final String TRITON_CUE_POINT = "com.quavaren.media.service.TRITON_CUE_POINT";
    public static final String DFP_AD = "com.quavaren.media.service.DFP_AD";

    /**
     * Prefix of the title field in an ICY metadata block; IcyReader reads from here up to the
     * closing quote and semicolon.
     */
    private static final String STREAM_TITLE = "StreamTitle='";
    /**
     * Value of the request's "type" extra that marks a live stream.
     */
    private static final int TYPE_STREAM = 0;

    /**
     * The same actions are advertised in every state, so each handler checks for itself whether it
     * applies, as onSeekTo does for an unprepared player.
     */
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SEEK_TO
            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM | PlaybackStateCompat.ACTION_PLAY_FROM_URI
            | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;

    /**
     * Main-looper handler through which IcyReader hands stream titles back from its own thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private MediaSessionCompat _session;
    /**
     * Optional hook set through LocalBinder. It adds custom actions in publishState and answers
     * media-id, search and other custom-action calls.
     */
    @Nullable
    private MediaSessionDelegate _delegate;

    /**
     * MediaPlayer of the current non-Triton request. Its listeners compare their player with this
     * field to drop events from a released one.
     */
    @Nullable
    private MediaPlayer _player;
    /**
     * Set only by the prepared listener and cleared by stopPlayback. Position, pause, seek and
     * speed all wait for it.
     */
    private boolean _prepared;
    /**
     * The request that the player was started for. play() resumes it only while it is still the
     * current request.
     */
    @Nullable
    private Request _playerRequest;
    /**
     * Package-visible. It is set when play() finds a Triton station and cleared before the player
     * is stopped.
     */
    @Nullable
    TritonPlayer _tritonPlayer;
    @Nullable
    private IcyReader _icyReader;

    /**
     * The current request. onPlay and COMMAND_RESTART replay it, and COMMAND_SET_QUEUE replaces it
     * without playing.
     */
    @Nullable
    private Request _request;
    /**
     * Last published metadata. Builders copy it, so later updates such as duration or stream title
     * keep the fields that play() set.
     */
    @Nullable
    private MediaMetadataCompat _metadata;
    private final List<QueueItem> _queue = new ArrayList<>();
    /**
     * Index in _queue of the item playing, or -1 when the request did not come from the queue. It
     * also serves as the session's active queue item id.
     */
    private int _queueIndex = -1;
    private boolean _queueAutoAdvance;
    private float _speed = 1f;
    /**
     * Last published state; handlers republish it unchanged to refresh extras and actions.
     */
    private int _state = PlaybackStateCompat.STATE_NONE;
    /**
     * Error, Triton cue point and DFP pre-roll of the current request. play() clears them, and
     * publishState turns them into the error message and custom actions.
     */
    @Nullable
    private MediaServiceError _error;
    @Nullable
    private Bundle _tritonCuePoint;
    @Nullable
    private DfpAd _dfpAd;

    /**
     * Starts the service, if the system allows it.
     */
    public static void safeStart(@NonNull Context context) {
        safeStart(context, new Intent(context, MediaService.class));
    }

    /**
     * Starts the service with the intent. A refusal, such as a start from the background, is
     * logged.
     */
    public static void safeStart(@NonNull Context context, @NonNull Intent intent) {
        try {
            context.startService(intent);
        } catch (IllegalStateException | SecurityException e) {
            Log.w(TAG, "The system refused to start the media service.", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _session = new MediaSessionCompat(this, TAG);
        _session.setCallback(new SessionCallback());
        _session.setActive(true);
        // An initial NONE state lets a controller that connects before any request see the actions
        // and queue position -1.
        publishState(PlaybackStateCompat.STATE_NONE);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // Only a VIEW intent with data starts playback; a plain start from safeStart(context) does
        // nothing here.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            // A URI started this way is outside the queue, so auto-advance stops, and a later skip
            // to next starts at item 0.
            _queueIndex = -1;
            play(new Request(intent.getData(), intent.getBundleExtra(EXTRA_AUDIO_STREAM_INFO)));
        }
        // The system is not asked to recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder over the same session.
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        // Releases the players and the reader thread before the session they publish to.
        stopPlayback();
        _session.release();
        super.onDestroy();
    }

    /**
     * The binder of a client in this process.
     */
    public class LocalBinder extends Binder {
        @NonNull
        public MediaSessionCompat.Token getMediaToken() {
            return _session.getSessionToken();
        }

        /**
         * The delegate adds custom actions to each state and takes the calls that the service
         * does not handle itself. Null removes it.
         */
        public void setMediaSessionDelegate(@Nullable MediaSessionDelegate delegate) {
            _delegate = delegate;
            // Republishing at once makes the delegate's custom actions appear in the current
            // state.
            publishState(_state);
        }
    }

    /**
     * Plays the request from its start.
     */
    private void play(@NonNull Request request) {
        // Stopping first makes the old player, Triton player and reader stale, so their late
        // callbacks fail the identity checks and are dropped.
        stopPlayback();
        _request = request;
        _error = null;
        _tritonCuePoint = null;
        // A preRoll extra becomes a DFP ad offered through a custom action; without one, any
        // earlier ad is dropped.
        String preRoll = request.extras.getString("preRoll");
        _dfpAd = preRoll != null ? new DfpAd(preRoll) : null;
        // Only an explicit playbackSpeed changes the speed; otherwise the previous request's speed
        // carries over.
        if (request.extras.containsKey("playbackSpeed")) {
            _speed = request.extras.getFloat("playbackSpeed");
        }
        // Metadata is replaced rather than merged, so nothing of the previous item survives; keys
        // absent from the extras give null values.
        publishMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, request.extras.getString("mediaId"))
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, request.extras.getString("name"))
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, request.extras.getString("subtitle"))
                .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, request.extras.getString("imageUrl")));

        // A non-null bundle means the URI names a Triton station, which Triton's player plays
        // instead of MediaPlayer; _tritonListener then reports its state.
        Bundle station = MediaServiceController.createTritonBundleFromUri(request.remoteUri);
        if (station != null) {
            publishState(PlaybackStateCompat.STATE_BUFFERING);
            _tritonPlayer = new TritonPlayer(this, station);
            _tritonPlayer.setListener(_tritonListener);
            _tritonPlayer.play();
            return;
        }

        MediaPlayer player = new MediaPlayer();
        _player = player;
        // Remembered so that onPlay can tell whether a paused player still belongs to _request.
        _playerRequest = request;
        // A released player's late events are dropped.
        player.setOnPreparedListener(mp -> {
            if (mp != _player) return;
            _prepared = true;
            mp.start();
            // Called after _prepared is set, because applySpeed checks it.
            applySpeed();
            // Streams have no useful duration, so only other requests get METADATA_KEY_DURATION,
            // in milliseconds, added to the metadata that play() published.
            if (!request.isStreaming()) {
                publishMetadata(new MediaMetadataCompat.Builder(_metadata)
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mp.getDuration()));
            }
            publishState(PlaybackStateCompat.STATE_PLAYING);
        });
        player.setOnSeekCompleteListener(mp -> {
            // Republishes the same state so that the new position reaches controllers.
            if (mp == _player) publishState(_state);
        });
        player.setOnCompletionListener(mp -> {
            if (mp == _player) onCompletion();
        });
        player.setOnErrorListener((mp, what, extra) -> {
            if (mp == _player) onError("Playback failed", new IOException("MediaPlayer error " + what + ", " + extra));
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        try {
            // This is remoteUri, so for a queue item with a local copy the file is played.
            player.setDataSource(this, request.remoteUri);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad URI or data source ends in the error state instead of buffering, and no reader
            // thread is started.
            onError("Cannot play " + request.remoteUri, e);
            return;
        }
        // BUFFERING lasts until the prepared listener publishes PLAYING.
        publishState(PlaybackStateCompat.STATE_BUFFERING);

        // Only streams whose extras ask for captureMetadata open a second connection to read
        // titles.
        if (request.isStreaming() && request.extras.getBoolean("captureMetadata")) {
            _icyReader = new IcyReader(request);
            _icyReader.start();
        }
    }

    /**
     * Plays the queue's item at the index, from its local file when it has one.
     */
    private void skipTo(int index) {
        // Out-of-range indexes are ignored, so skipping past either end leaves playback as it is.
        // Example: with 3 items at index 2, next asks for 3 and nothing happens.
        if (index >= 0 && index < _queue.size()) {
            _queueIndex = index;
            play(requestForQueueItem(_queue.get(index)));
        }
    }

    @NonNull
    private static Request requestForQueueItem(@NonNull QueueItem item) {
        Bundle extras = new Bundle(4);
        extras.putString("mediaId", item.getMediaId());
        extras.putString("name", item.getTitle());
        extras.putString("imageUrl", item.getImageUrl());
        // The local copy goes in as remoteUrl, so Request plays the file while originalUri stays
        // the item's URI. Without a copy the extra is null and the item's URI plays.
        extras.putString("remoteUrl", item.getLocalUri());
        return new Request(item.getUri(), extras);
    }

    private void onCompletion() {
        // Advances only when auto-advance is on, a queue item is playing and a next one exists.
        // Example: at index 1 of 3 it plays index 2; at index 2 it stops.
        if (_queueAutoAdvance && _queueIndex >= 0 && _queueIndex + 1 < _queue.size()) {
            skipTo(_queueIndex + 1);
        } else {
            stopPlayback();
            publishState(PlaybackStateCompat.STATE_STOPPED);
        }
    }

    private void onError(@NonNull String message, @Nullable Throwable cause) {
        // Playback is torn down first, so the error state carries no position and no live player.
        stopPlayback();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network state at the moment of failure is recorded with the error whenever the
        // connectivity service is available.
        _error = new MediaServiceError(message, cause, cm != null ? new MediaServiceError.NetworkSnapshot(cm) : null);
        publishState(PlaybackStateCompat.STATE_ERROR);
    }

    private void applySpeed() {
        // Needs API 23 for PlaybackParams and a prepared player. It is skipped while paused, and
        // onPlay calls it again after resuming.
        if (_player != null && _prepared && _state != PlaybackStateCompat.STATE_PAUSED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            _player.setPlaybackParams(new PlaybackParams().setSpeed(_speed));
        }
    }

    private void stopPlayback() {
        // Each part is released and nulled on its own, so the call does nothing when nothing
        // plays.
        if (_player != null) {
            _player.release();
            _player = null;
            _playerRequest = null;
            _prepared = false;
        }
        if (_tritonPlayer != null) {
            // The field is cleared before stop(), so any listener call made while stopping fails
            // the identity check.
            TritonPlayer tritonPlayer = _tritonPlayer;
            _tritonPlayer = null;
            tritonPlayer.stop();
        }
        if (_icyReader != null) {
            // cancel() also disconnects, which ends a read the thread is blocked in.
            _icyReader.cancel();
            _icyReader = null;
        }
    }

    private void publishMetadata(@NonNull MediaMetadataCompat.Builder builder) {
        _metadata = builder.build();
        _session.setMetadata(_metadata);
    }

    /**
     * Publishes the state with the current request, queue, error and ads in its extras and custom
     * actions.
     */
    private void publishState(int state) {
        _state = state;
        Bundle extras = new Bundle();
        if (_request != null) {
            // The asked URI always goes in the extras, and remoteUri only when it differs, meaning
            // a remoteUrl or local copy replaced it.
            extras.putString("originalUri", _request.originalUri.toString());
            if (!_request.remoteUri.equals(_request.originalUri)) {
                extras.putString("remoteUri", _request.remoteUri.toString());
            }
            extras.putBoolean("isStreaming", _request.isStreaming());
        }
        // -1 tells clients that no queue item is playing.
        extras.putInt("queuePosition", _queueIndex);
        extras.putBoolean("queueAutoAdvance", _queueAutoAdvance);

        // Position is unknown for Triton streams and until MediaPlayer is prepared.
        long position = _player != null && _prepared ? _player.getCurrentPosition() : PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(state, position, _speed);
        if (_queueIndex >= 0) {
            // Queue item ids are the indexes given in COMMAND_SET_QUEUE, so the index names the
            // active item.
            builder.setActiveQueueItemId(_queueIndex);
        }
        if (_error != null) {
            // The error travels both as a parcelable extra and as the session's standard error
            // message.
            extras.putParcelable("error", _error);
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, _error.getMessage());
        }
        // onCustomAction ignores the ad actions, so they serve to carry the cue point and ad unit
        // to clients in the state.
        if (_tritonCuePoint != null) {
            Bundle actionExtras = new Bundle(1);
            actionExtras.putBundle(TRITON_CUE_POINT, _tritonCuePoint);
            builder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(TRITON_AD, "Triton ad",
                    android.R.drawable.ic_dialog_info).setExtras(actionExtras).build());
        }
        if (_dfpAd != null) {
            Bundle actionExtras = new Bundle(1);
            actionExtras.putBundle(DFP_AD, _dfpAd.toBundle());
            builder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(DFP_AD, "DFP ad",
                    android.R.drawable.ic_dialog_info).setExtras(actionExtras).build());
        }
        builder.setExtras(extras);
        // The delegate adds its actions last, after the ad actions.
        if (_delegate != null) {
            _delegate.addCustomActions(builder);
        }
        _session.setPlaybackState(builder.build());
    }

    /**
     * Publishes a StreamTitle of the stream's metadata as the song, split at the request's
     * delimiter.
     */
    private void onStreamTitle(@NonNull IcyReader reader, @NonNull String streamTitle) {
        // Titles from a replaced reader, or arriving before any metadata exists, are dropped.
        if (reader != _icyReader || _metadata == null) return;
        Bundle extras = reader._request.extras;
        String delimiter = extras.getString("metadataDelimiter");
        // With no delimiter, or one not found in the title, split stays -1 and the whole string
        // becomes the title.
        int split = delimiter != null && !delimiter.isEmpty() ? streamTitle.indexOf(delimiter) : -1;
        String title = streamTitle;
        String artist = null;
        // Example: with delimiter "-" and "A - B", first is "A" and second is "B"; isArtistFirst
        // makes A the artist and B the title, otherwise the reverse.
        if (split >= 0) {
            String first = streamTitle.substring(0, split).trim();
            String second = streamTitle.substring(split + delimiter.length()).trim();
            boolean artistFirst = extras.getBoolean("isArtistFirst");
            title = artistFirst ? second : first;
            artist = artistFirst ? first : second;
        }
        // The artist is written even when null, which clears an artist left by an earlier title.
        publishMetadata(new MediaMetadataCompat.Builder(_metadata)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist));
    }

    private final TritonPlayer.Listener _tritonListener = new TritonPlayer.Listener() {
        @Override
        public void onStateChanged(@NonNull TritonPlayer player, int state) {
            if (player == _tritonPlayer) {
                // Any Triton state other than playing is published as STOPPED.
                publishState(state == TritonPlayer.STATE_PLAYING ? PlaybackStateCompat.STATE_PLAYING
                        : PlaybackStateCompat.STATE_STOPPED);
            }
        }

        @Override
        public void onCuePointReceived(@NonNull TritonPlayer player, @NonNull Bundle cuePoint) {
            if (player == _tritonPlayer) {
                // The newest cue point replaces the last and is republished in the TRITON_AD
                // custom action.
                _tritonCuePoint = cuePoint;
                publishState(_state);
            }
        }
    };

    /**
     * One play request: the URI asked for, the URI played (the remoteUrl extra where given) and
     * the request's extras.
     */
    private static final class Request {
        @NonNull
        final Uri originalUri;
        @NonNull
        final Uri remoteUri;
        @NonNull
        final Bundle extras;

        Request(@NonNull Uri uri, @Nullable Bundle extras) {
            // Missing extras become an empty bundle, so readers of extras need no null checks.
            this.extras = extras != null ? extras : new Bundle();
            String remoteUrl = this.extras.getString("remoteUrl");
            originalUri = uri;
            // Example: asked for an item URI with remoteUrl set, originalUri stays the asked URI
            // and remoteUri is the parsed remoteUrl.
            remoteUri = remoteUrl != null ? Uri.parse(remoteUrl) : uri;
        }

        boolean isStreaming() {
            // A missing type reads as -1, so only an explicit stream type counts.
            return extras.getInt("type", -1) == TYPE_STREAM;
        }
    }

    /**
     * Reads the ICY metadata of a stream: a block every icy-metaint bytes, its length in 16-byte
     * units in the byte before it.
     */
    private final class IcyReader extends Thread {
        @NonNull
        private final Request _request;
        /**
         * Volatile because cancel() runs on a different thread from run().
         */
        @Nullable
        private volatile HttpURLConnection _connection;
        private volatile boolean _cancelled;

        IcyReader(@NonNull Request request) {
            super("IcyReader");
            _request = request;
        }

        void cancel() {
            _cancelled = true;
            // The flag ends the loop at the next block, and disconnecting ends a read that is
            // blocked.
            HttpURLConnection connection = _connection;
            if (connection != null) connection.disconnect();
        }

        @Override
        public void run() {
            try {
                // Opens a separate connection to the played URI; a non-HTTP URI fails the cast and
                // ends the thread.
                HttpURLConnection connection = (HttpURLConnection) new URL(_request.remoteUri.toString()).openConnection();
                _connection = connection;
                // Must be set before getHeaderFieldInt connects; otherwise the server sends no
                // metadata and no icy-metaint header.
                connection.setRequestProperty("Icy-MetaData", "1");
                int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
                // Without a positive interval there is no metadata to find, and the thread ends.
                if (metaInt <= 0) return;
                DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
                // The audio bytes are read and discarded; they only locate the next metadata
                // block.
                byte[] audio = new byte[metaInt];
                while (!_cancelled) {
                    in.readFully(audio);
                    // Example: a length byte of 2 gives a 32-byte block, and 0 gives an empty
                    // block with no title. The largest block is 255 × 16 = 4080 bytes.
                    byte[] block = new byte[in.readUnsignedByte() * 16];
                    in.readFully(block);
                    String metadata = new String(block, StandardCharsets.UTF_8);
                    int start = metadata.indexOf(STREAM_TITLE);
                    // The title ends at the first "';" after the prefix; a block without both
                    // parts is skipped.
                    int end = start >= 0 ? metadata.indexOf("';", start) : -1;
                    if (end >= 0) {
                        String streamTitle = metadata.substring(start + STREAM_TITLE.length(), end);
                        // Posted with this reader so that onStreamTitle can drop it if the reader
                        // has since been replaced.
                        _handler.post(() -> onStreamTitle(this, streamTitle));
                    }
                }
            } catch (IOException | ClassCastException e) {
                // Errors caused by cancel() are expected and are not logged.
                if (!_cancelled) Log.w(TAG, "Stream metadata ended.", e);
            } finally {
                HttpURLConnection connection = _connection;
                if (connection != null) connection.disconnect();
            }
        }
    }

    private final class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            // Resumes only a paused, prepared player that still belongs to _request. Otherwise,
            // for example after COMMAND_SET_QUEUE changed _request, the request plays from its
            // start.
            if (_state == PlaybackStateCompat.STATE_PAUSED && _prepared && _player != null && _playerRequest == _request) {
                _player.start();
                publishState(PlaybackStateCompat.STATE_PLAYING);
                applySpeed();
            } else if (_request != null) {
                play(_request);
            }
        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            _queueIndex = -1;
            play(new Request(uri, extras));
        }

        @Override
        public void onPause() {
            // A Triton stream is stopped rather than paused.
            if (_tritonPlayer != null) {
                onStop();
            } else if (_player != null && _prepared) {
                _player.pause();
                publishState(PlaybackStateCompat.STATE_PAUSED);
            }
        }

        @Override
        public void onStop() {
            stopPlayback();
            publishState(PlaybackStateCompat.STATE_STOPPED);
        }

        @Override
        public void onSeekTo(long pos) {
            if (_player != null && _prepared) {
                // Does nothing until the player is prepared; the seek-complete listener
                // republishes the new position.
                _player.seekTo((int) pos);
            }
        }

        @Override
        public void onSkipToNext() {
            // From -1 this moves to item 0.
            skipTo(_queueIndex + 1);
        }

        @Override
        public void onSkipToPrevious() {
            skipTo(_queueIndex - 1);
        }

        @Override
        public void onSkipToQueueItem(long id) {
            // Ids are the queue indexes set in COMMAND_SET_QUEUE.
            skipTo((int) id);
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            switch (command) {
                case COMMAND_SET_QUEUE:
                    // Set before unparcelling so that QueueItem's CREATOR can be found.
                    extras.setClassLoader(QueueItem.class.getClassLoader());
                    List<QueueItem> queue = extras.getParcelableArrayList("queue");
                    _queue.clear();
                    // A missing list leaves the queue empty.
                    if (queue != null) _queue.addAll(queue);
                    List<MediaSessionCompat.QueueItem> sessionQueue = new ArrayList<>(_queue.size());
                    for (int i = 0; i < _queue.size(); i++) {
                        // Each item's id is its index, matching _queueIndex.
                        sessionQueue.add(_queue.get(i).toMediaQueueItem(i));
                    }
                    _session.setQueue(sessionQueue);
                    _session.setQueueTitle(extras.getString("queueTitle"));
                    // A missing currentIndex reads as 0, and an out-of-range one becomes -1.
                    // Example: with 3 items, currentIndex 5 gives -1.
                    int index = extras.getInt("currentIndex");
                    _queueIndex = index >= 0 && index < _queue.size() ? index : -1;
                    // The current item becomes the request that onPlay will start; playback
                    // already running continues untouched.
                    if (_queueIndex >= 0) _request = requestForQueueItem(_queue.get(_queueIndex));
                    publishState(_state);
                    break;
                case COMMAND_SET_QUEUE_TITLE:
                    _session.setQueueTitle(extras.getString("queueTitle"));
                    break;
                case COMMAND_QUEUE_AUTO_ADVANCE_ON:
                case COMMAND_QUEUE_AUTO_ADVANCE_OFF:
                    // Both names share one case, and the flag is true only for ON.
                    _queueAutoAdvance = COMMAND_QUEUE_AUTO_ADVANCE_ON.equals(command);
                    publishState(_state);
                    break;
                case COMMAND_RESTART:
                    if (_request != null) play(_request);
                    break;
                case COMMAND_PLAYBACK_SPEED:
                    // A missing value means normal speed, 1.
                    _speed = extras.getFloat("playbackSpeed", 1f);
                    applySpeed();
                    publishState(_state);
                    break;
                case COMMAND_ERROR:
                    String message = extras.getString("message");
                    // Lets a client put the session into the error state with its own message.
                    onError(message != null ? message : "Error", null);
                    break;
                default:
                    Log.d(TAG, "Unknown command " + command);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Ad actions stay with the service; other actions go to the delegate and are dropped
            // when there is none.
            if (!TRITON_AD.equals(action) && !DFP_AD.equals(action) && _delegate != null) {
                _delegate.onCustomAction(action, extras);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // The delegate returns whether it handled the id; with no delegate, or a refusal, the
            // session enters the error state.
            if (_delegate == null || !_delegate.onPlayFromMediaId(mediaId, extras)) {
                onError("Cannot play media id " + mediaId, null);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            if (_delegate == null || !_delegate.onPlayFromSearch(query, extras)) {
                onError("Cannot search for " + query, null);
            }
        }
    }
}
