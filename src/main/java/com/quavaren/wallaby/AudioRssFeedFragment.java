/*
 * Lists the episode titles of an audio RSS feed and hands a tapped episode, together with the
 * whole shown list, to the audio manager for playback. newInstance stores the feed and the preview
 * flag. onCreate builds the audio manager with the auto-play preference. onCreateView builds the
 * list, reads the feed on a background thread and posts the result to the main thread.
 * showEpisodes fills _episodes and the adapter in the same order, so a clicked row position picks
 * the matching FeedItem.
 */
package com.quavaren.wallaby;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.util.AudioManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A podcast's episodes. Selecting one plays it, with the others queued.
 */
public class AudioRssFeedFragment extends Fragment {
    private static final String TAG = "AudioRssFeedFragment";

    /**
     * Bound to the main looper so the background feed read can hand its result to the UI thread,
     * where views may be touched.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the episodes in the same order as the adapter's rows; the click listener indexes it by
     * row position.
     */
    private final List<FeedItem> _episodes = new ArrayList<>();
    private AudioRssFeed _audioRssFeed;
    private boolean _sneakPeek;
    AudioManager _audioManager;

    @NonNull
    public static AudioRssFeedFragment newInstance(@NonNull AudioRssFeed audioRssFeed, boolean sneakPeek) {
        AudioRssFeedFragment fragment = new AudioRssFeedFragment();
        // The feed and flag are kept in fields rather than in the arguments bundle.
        fragment._audioRssFeed = audioRssFeed;
        fragment._sneakPeek = sneakPeek;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than at construction because requireContext only works once the
        // fragment is attached.
        _audioManager = new AudioManager(requireContext(), this) {
        };
        //noinspection deprecation
        _audioManager.setAutoPlay(AudioRssFeed.isAudioAutoPlayEnabled(PreferenceManager.getDefaultSharedPreferences(requireContext())));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ListView list = new ListView(requireContext());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        // Passing the full shown list along with the tapped episode lets the others be queued
        // behind it.
        list.setOnItemClickListener((parent, view, position, id)
                -> _audioManager.playPodcast(_audioRssFeed, _episodes.get(position), _episodes));

        // loadItems does blocking I/O, so it runs on its own thread named after TAG.
        new Thread(() -> {
            try {
                List<FeedItem> episodes = _audioRssFeed.loadItems();
                // A sneak peek keeps only the first max items: with 30 episodes and a max of 5,
                // five are shown; with 3 episodes nothing is trimmed.
                if (_sneakPeek && episodes.size() > _audioRssFeed.getMaxItemsToShow()) {
                    episodes = episodes.subList(0, _audioRssFeed.getMaxItemsToShow());
                }
                // The lambda needs an effectively final variable, and episodes may have been
                // reassigned above.
                List<FeedItem> shown = episodes;
                _handler.post(() -> showEpisodes(adapter, shown));
            } catch (IOException e) {
                // On a read failure nothing is posted, so the list stays empty.
                Log.e(TAG, "Cannot read the feed of " + _audioRssFeed.getName(), e);
            }
        }, TAG).start();
        return list;
    }

    private void showEpisodes(@NonNull ArrayAdapter<String> adapter, @NonNull List<FeedItem> episodes) {
        // Clearing both lists first makes a repeated call replace the rows instead of appending to
        // them.
        _episodes.clear();
        _episodes.addAll(episodes);
        adapter.clear();
        for (FeedItem episode : episodes) {
            // When the feed marks its title tag as HTML, markup is rendered to plain text, so "Tom
            // &amp; Jerry" shows as "Tom & Jerry".
            adapter.add(_audioRssFeed.getTitleTag().isHtml
                    ? HtmlCompat.fromHtml(episode.getTitle(), HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
                    : episode.getTitle());
        }
    }
}
