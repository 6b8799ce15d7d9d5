package com.quavaren.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inline YouTube player using the YouTube iframe API in a WebView.
 */
public class YTPlayerView extends FrameLayout {
    public static interface YTPlayerViewListener {
        /** Calls when player is ready to accept function calls */
        public void onReady(YTPlayerView youTubePlayerView);
        /** Calls when player state changes */
        public void onStateChanged(YTPlayerView youTubePlayerView, PlayerState state);
        /** Calls when quality changes */
        public void onQualityChanged(YTPlayerView youTubePlayerView, PlaybackQuality quality);
        /** Calls when an error occurs */
        public void onError(YTPlayerView youTubePlayerView, PlayerError error);
        /** Calls when screen is tapped */
        public void onTouch(YTPlayerView youTubePlayerView);
    }

    private static final String TAG = YTPlayerView.class.getSimpleName();

    /**
     * These names must match the JavaScript function names in HTML_TEMPLATE.
     */
    private static final String CALLBACK_READY = "onReady";
    private static final String CALLBACK_STATE_CHANGE = "onStateChange";
    private static final String CALLBACK_QUALITY_CHANGE = "onPlaybackQualityChange";
    private static final String CALLBACK_ERROR = "onPlayerError";

    /**
     * Codes are kept as strings because they arrive as URL query text or as JavaScript result
     * text.
     */
    private static final String PlayerStateUnstarted = "-1";
    private static final String PlayerStateEndedCode = "0";
    private static final String PlayerStatePlayingCode = "1";
    private static final String PlayerStatePausedCode = "2";
    private static final String PlayerStateBufferingCode = "3";
    private static final String PlayerStateCuedCode = "5";

    public static enum PlayerState {
        UNSTARTED,
        ENDED,
        PLAYING,
        PAUSED,
        BUFFERING,
        QUEUED,
        UNKNOWN
    }

    private static final String PlaybackQualitySmall = "small";
    private static final String PlaybackQualityMedium = "medium";
    private static final String PlaybackQualityLarge = "large";
    private static final String PlaybackQualityHD720 = "hd720";
    private static final String PlaybackQualityHD1080 = "hd1080";
    private static final String PlaybackQualityHighRes = "highres";

    public static enum PlaybackQuality {
        SMALL,
        MEDIUM,
        LARGE,
        HD720,
        HD1080,
        HIGHRES,
        UNKNOWN
    }

    private static final String PlayerErrorInvalidParam = "2";
    private static final String PlayerErrorHtml5 = "5";
    private static final String PlayerErrorVideoNotFound = "100";
    private static final String PlayerErrorCannotFindVideo = "105";
    private static final String PlayerErrorNotEmbeddable = "101";
    private static final String PlayerErrorEmbeddingBlocked = "150";

    public static enum PlayerError {
        INVALID_PARAM,
        HTML5_ERROR,
        VIDEO_NOT_FOUND,
        NOT_EMBEDDABLE,
        UNKNOWN
    }

    private static final String HTML_TEMPLATE =
            "<!DOCTYPE html>\n" +
            "<html>\n" +
            "<head>\n" +
            "    <style>\n" +
            "        body { margin: 0;}\n" +
            "    </style>\n" +
            "</head>\n" +
            "<body>\n" +
            "    <div style=\"position:absolute;\" id=\"player\"></div>\n" +
            "    <script src=\"https://www.youtube.com/iframe_api\"></script>\n" +
            "    <script>\n" +
            "    var player;\n" +
            "    YT.ready(function() {\n" +
            "      player = new YT.Player('player', %@);\n" +
            "      window.location.href = 'ytplayer://onYouTubeIframeAPIReady';\n" +
            "    });\n" +
            "    function onReady(event) {\n" +
            "        window.location.href = 'ytplayer://onReady?data=' + event.data;\n" +
            "    }\n" +
            "    function onStateChange(event) {\n" +
            "        window.location.href = 'ytplayer://onStateChange?data=' + event.data;\n" +
            "    }\n" +
            "\n" +
            "    function onPlaybackQualityChange(event) {\n" +
            "        window.location.href = 'ytplayer://onPlaybackQualityChange?data=' + event.data;\n" +
            "    }\n" +
            "    function onPlayerError(event) {\n" +
            "        window.location.href = 'ytplayer://onError?data=' + event.data;\n" +
            "    }\n" +
            "    </script>\n" +
            "</body>\n" +
            "</html>";

    // player event name to javascript handler function name
    private static final Map<String, String> PLAYER_CALLBACKS = new HashMap<String, String>(4) {{
        // Keys are the player's event names. Values are the global function names in the template
        // that handle them.
        put(CALLBACK_READY, CALLBACK_READY);
        put(CALLBACK_STATE_CHANGE, CALLBACK_STATE_CHANGE);
        put(CALLBACK_QUALITY_CHANGE, CALLBACK_QUALITY_CHANGE);
        // The player's event key is "onError", but its handler is onPlayerError. The host it
        // reports is "onError" again, which notifyListener matches.
        put("onError", CALLBACK_ERROR);
    }};

    /**
     * Links that match this pattern stay inside the WebView. handleUri sends all other http or
     * https links to an external activity.
     */
    private static final Pattern EMBED_PATTERN = Pattern.compile("^https?://(?:www\\.)?youtube\\.com/embed/");

    private YTPlayerViewListener _listener;

    private WebView _webView;

    private ValueCallback<String> _javascriptCallback;

    private WebViewClient _webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // Returning true cancels the navigation, so these bridge URLs only deliver events.
            if ("ytplayer".equalsIgnoreCase(scheme)) {
                notifyListener(uri);
                return true;
            } else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                return handleUri(uri);
            }
            // Other schemes return false, so the WebView loads them itself.
            return false;
        }
    };

    /**
     * Extract a YouTube ID from a link. Possible link formats are
     * www.youtube.com/watch?v=<videoId>, www.youtube.com/v/<videoId> or
     * www.youtube.com/embed/<videoId>.
     * @param link YouTube link
     * @return YouTube ID or null if video ID cannot be found.
     */
    public static String extractYouTubeIdFromLink(String link) {
        Uri uri = Uri.parse(link);
        String videoId = uri.getQueryParameter("v");
        String path;

        // video ID not found, check URL of alternative formats
        if (videoId == null && (path = uri.getPath()) != null) {
            // Example: "/v/abc" splits into "" and "abc". Everything after the marker is returned,
            // so "/embed/abc/x" gives "abc/x". A path without either marker gives null.
            String[] segments = path.split("/v/");
            if (segments.length == 2) {
                videoId = segments[1];
            } else {
                segments = path.split("/embed/");
                if (segments.length == 2) {
                    videoId = segments[1];
                }
            }
        }
        return videoId;
    }

    public YTPlayerView(Context context) {
        super(context);
    }

    public YTPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YTPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set listener that will receive callbacks
     */
    public void setListener(YTPlayerViewListener listener) {
        _listener = listener;
    }

    /**
     * Load video using YouTube URL.
     * @param videoUrl YouTube URL
     * @return               True on success, false if the URL cannot be parsed
     */
    public boolean loadVideoWithUrl(String videoUrl) {
        return loadVideoWithUrl(videoUrl, null);
    }

    /**
     * Load video using YouTube URL and player parameters.
     * @param videoUrl YouTube URL
     * @param playerVars YouTube player parameters, may be null
     * @return True on success, false if the URL cannot be parsed
     */
    public boolean loadVideoWithUrl(String videoUrl, Map<String, String> playerVars) {
        String videoId = extractYouTubeIdFromLink(videoUrl);
        if (videoId == null) {
            return false;
        }
        return loadVideoWithId(videoId, playerVars);
    }

    /**
     * Load video using YouTube ID.
     * @param videoId YouTube video ID
     * @return        True on success, false if the player parameters cannot be built
     */
    public boolean loadVideoWithId(String videoId) {
        return loadVideoWithId(videoId, null);
    }

    /**
     * Load video using YouTube ID and player parameters.
     * @param videoId YouTube video ID
     * @param playerVars YouTube player parameters, may be null
     * @return            True on success, false if the player parameters cannot be built
     */
    public boolean loadVideoWithId(String videoId, Map<String, String> playerVars) {
        if (playerVars == null) {
            // A null map becomes empty, so "playerVars" is always present in the config.
            playerVars = new HashMap<String, String>(0);
        }
        JSONObject playerVarsJson = new JSONObject();
        try {
            playerVarsJson.put("videoId", videoId);
            playerVarsJson.put("height", "100%");
            playerVarsJson.put("width", "100%");
            playerVarsJson.put("events", new JSONObject(PLAYER_CALLBACKS));
            playerVarsJson.put("playerVars", new JSONObject(playerVars));
        } catch (JSONException e) {
            return false;
        }

        // create new webview for each video
        removeAllViews();
        // A fresh WebView per video; the old one is destroyed with its page and player. Later
        // calls go to the new _webView, so no player call works before the first load.
        if (_webView != null) {
            _webView.destroy();
        }
        addView(_webView = createNewWebView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Literal replace, not a format call, so a '%' in the JSON such as "100%" is not read as a
        // format code.
        String html = HTML_TEMPLATE.replace("%@", playerVarsJson.toString());
        _webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        return true;
    }

    public void playVideo() {
        // These calls use the page's player variable, which is assigned when the iframe API is
        // ready. The listener's onReady marks when calls are accepted.
        evaluateJavaScript("player.playVideo();", null);
    }

    public void pauseVideo() {
        evaluateJavaScript("player.pauseVideo();", null);
    }

    public void stopVideo() {
        evaluateJavaScript("player.stopVideo();", null);
    }

    public void seekTo(int millis, boolean allowSeekAhead) {
        // Example: 1500 ms gives "player.seekTo(1.500000, true);". Locale.US keeps '.' as the
        // decimal separator.
        float seconds = millis / 1000.0f;
        evaluateJavaScript(String.format(Locale.US, "player.seekTo(%f, %s);", seconds,
                stringForBoolean(allowSeekAhead)), null);
    }

    public void clearVideo() {
        evaluateJavaScript("player.clearVideo();", null);
    }

    /**
     * Get the approximate fraction of the total duration of the video that has been loaded in player
     * buffer. Results are between 0 and 1.
     * @param callback Value callback (call is asynchronous)
     */
    public void getLoadedFraction(final ValueCallback<Float> callback) {
        evaluateJavaScript("player.getVideoLoadedFraction();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                try {
                    // The result arrives as text such as "0.25". Non-numeric text such as "null"
                    // yields 0.
                    callback.onReceiveValue(Float.valueOf(value));
                } catch (NumberFormatException e) {
                    callback.onReceiveValue(0f);
                }
            }
        });
    }

    /**
     * Get current player state
     * @param callback Value callback (call is asynchronous)
     */
    public void getPlayerState(final ValueCallback<PlayerState> callback) {
        evaluateJavaScript("player.getPlayerState();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // Result text such as "1" is matched against the string codes, and anything
                // unmatched gives UNKNOWN.
                callback.onReceiveValue(playerStateForString(value));
            }
        });
    }

    /**
     * Get current playback Position, in ms
     * @param callback Value callback (call is asynchronous)
     */
    public void getCurrentPosition(final ValueCallback<Integer> callback) {
        evaluateJavaScript("player.getCurrentTime();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                try {
                    // Example: "12.345" seconds gives 12345 ms.
                    float seconds = Float.parseFloat(value);
                    callback.onReceiveValue((int)(seconds * 1000.0f));
                } catch (NumberFormatException e) {
                    callback.onReceiveValue(0);
                }
            }
        });
    }

    /**
     * Get current playback duration, in ms
     * @param callback Value callback (call is asynchronous)
     */
    public void getDuration(final ValueCallback<Integer> callback) {
        evaluateJavaScript("player.getDuration();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                try {
                    // Example: "212.5" seconds gives 212500 ms. Non-numeric text yields -1.
                    double seconds = Double.parseDouble(value);
                    callback.onReceiveValue((int)(seconds * 1000.0));
                } catch (NumberFormatException e) {
                    callback.onReceiveValue(-1);
                }
            }
        });
    }

    /**
     * Get current playback duration and position
     * @param callback Value callback (call is asynchronous). Callback will be passed an array
     *                 containing a duration at index 0 and a position at index 1. If the values
     *                 cannot be determined, the entire array will be null.
     */
    public void getDurationAndPosition(final ValueCallback<Integer[]> callback) {
        Log.d(TAG, "getDurationAndPosition");
        // The result is JSON array text such as "[212.7,12.5]", which gives {212700, 12500}. A wrong
        // length or a parse failure passes null.
        evaluateJavaScript("[player.getDuration(), player.getCurrentTime()];", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                try {
                    JSONArray results = new JSONArray(value);
                    if (results.length() == 2) {
                        double duration = results.getDouble(0);
                        double position = results.getDouble(1);
                        callback.onReceiveValue(new Integer[] {(int)(duration * 1000.0), (int)(position * 1000.0)});
                        return;
                    }
                } catch (JSONException e) {}
                // error
                callback.onReceiveValue(null);
            }
        });
    }

    // only used before KitKat, where evaluateJavascript is unavailable
    @JavascriptInterface
    public void receiveJavaScriptData(String data) {
        // Only one pending callback exists. A later call made before the result arrives replaces
        // it, and the slot is cleared after each delivery.
        if (_javascriptCallback != null) {
            _javascriptCallback.onReceiveValue(data);
        }
        _javascriptCallback = null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void evaluateJavaScript(String script, ValueCallback<String> callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            _webView.evaluateJavascript(script, callback);
        } else if (callback != null) {
            // pass the script result back through the javascript interface
            _javascriptCallback = callback;
            if (script.endsWith(";")) {
                script = script.substring(0, script.length() - 1);
            }
            // On older platforms the script becomes the argument of the exposed "wallaby"
            // interface, so its trailing ';' must go first. Example: "player.getDuration();"
            // becomes "javascript:wallaby.receiveJavaScriptData(player.getDuration());".
            _webView.loadUrl("javascript:wallaby.receiveJavaScriptData(" + script + ");");
        } else {
            // Without a callback, the script runs as a plain javascript: URL and its result is
            // discarded.
            _webView.loadUrl("javascript:" + script);
        }
    }

    private void notifyListener(Uri uri) {
        // Without a listener, every event is dropped, including onReady.
        if (_listener == null) return;

        // notify listener
        String host = uri.getHost();
        // The host names the event, and "data" carries event.data. The API-ready host
        // "onYouTubeIframeAPIReady" matches no branch and is ignored.
        String data = uri.getQueryParameter("data");
        if (CALLBACK_READY.equals(host)) {
            _listener.onReady(this);
        } else if (CALLBACK_STATE_CHANGE.equals(host)) {
            _listener.onStateChanged(this, playerStateForString(data));
        } else if (CALLBACK_QUALITY_CHANGE.equals(host)) {
            _listener.onQualityChanged(this, playbackQualityForString(data));
        } else if ("onError".equals(host)) {
            _listener.onError(this, playerErrorForString(data));
        }
    }

    private boolean handleUri(Uri uri) {
        if (EMBED_PATTERN.matcher(uri.toString()).find()) {
            // Embed links reload inside the player WebView. Every other web link is handed to
            // ACTION_VIEW, and the WebView does not navigate.
            _webView.loadUrl(uri.toString());
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            getContext().startActivity(intent);
        }
        return true;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView createNewWebView() {
        WebView webView = new WebView(getContext());
        webView.setWebViewClient(_webViewClient);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // The interface name must match the "wallaby" prefix used in evaluateJavaScript. It is
            // only registered where evaluateJavascript is unavailable, and not before 4.2, where
            // scripts could reach every public method of the object and not only the annotated.
            webView.addJavascriptInterface(this, "wallaby");
        }
        webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (_listener != null) {
                    _listener.onTouch(YTPlayerView.this);
                }
                // onTouch fires for every motion event of a gesture, but performClick runs once,
                // on ACTION_UP. Returning false lets the WebView still handle the touch.
                if(event.getActionMasked() == MotionEvent.ACTION_UP) {
                    view.performClick();
                }
                return false;
            }
        });
        return webView;
    }

    // player state string to enum helper
    private static PlayerState playerStateForString(String value) {
        if (PlayerStateUnstarted.equals(value)) {
            return PlayerState.UNSTARTED;
        } else if (PlayerStateEndedCode.equals(value)) {
            return PlayerState.ENDED;
        } else if (PlayerStatePlayingCode.equals(value)) {
            return PlayerState.PLAYING;
        } else if (PlayerStatePausedCode.equals(value)) {
            return PlayerState.PAUSED;
        } else if (PlayerStateBufferingCode.equals(value)) {
            return PlayerState.BUFFERING;
        } else if (PlayerStateCuedCode.equals(value)) {
            return PlayerState.QUEUED;
        } else {
            return PlayerState.UNKNOWN;
        }
    }

    // player quality string to enum helper
    private static PlaybackQuality playbackQualityForString(String value) {
        if (PlaybackQualitySmall.equals(value)) {
            return PlaybackQuality.SMALL;
        } else if (PlaybackQualityMedium.equals(value)) {
            return PlaybackQuality.MEDIUM;
        } else if (PlaybackQualityLarge.equals(value)) {
            return PlaybackQuality.LARGE;
        } else if (PlaybackQualityHD720.equals(value)) {
            return PlaybackQuality.HD720;
        } else if (PlaybackQualityHD1080.equals(value)) {
            return PlaybackQuality.HD1080;
        } else if (PlaybackQualityHighRes.equals(value)) {
            return PlaybackQuality.HIGHRES;
        } else {
            return PlaybackQuality.UNKNOWN;
        }
    }

    // player error string to enum helper
    private static PlayerError playerErrorForString(String value) {
        if (PlayerErrorInvalidParam.equals(value)) {
            return PlayerError.INVALID_PARAM;
        } else if (PlayerErrorHtml5.equals(value)) {
            return PlayerError.HTML5_ERROR;
        } else if (PlayerErrorNotEmbeddable.equals(value) || PlayerErrorEmbeddingBlocked.equals(value)) {
            return PlayerError.NOT_EMBEDDABLE;
        } else if (PlayerErrorVideoNotFound.equals(value) || PlayerErrorCannotFindVideo.equals(value)) {
            return PlayerError.VIDEO_NOT_FOUND;
        } else {
            return PlayerError.UNKNOWN;
        }
    }

    private static String stringForBoolean(boolean flag) {
        // These are JavaScript boolean literals for script arguments.
        return flag ? "true" : "false";
    }
}
