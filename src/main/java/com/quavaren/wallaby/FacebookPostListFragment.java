/*
 * Reads the posts of each handle of a Facebook posts feature on a background thread and lists them
 * two lines each, with the handle tinted in the feature's logo color above the message. loadPosts
 * builds one URL per handle from the feed URL and limit and parses the response's "data" array. If
 * one handle fails, it moves on to the next. The combined list is posted to the main thread and
 * added to the adapter. Tapping a post that has a link opens it with an ACTION_VIEW intent.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FacebookPosts;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The posts of a Facebook posts feature's handles, read from its feed URL in the Graph API's
 * shape. A post shows its message under its handle; selecting it opens its link.
 */
public class FacebookPostListFragment extends Fragment {
    private static final String TAG = "FacebookPostList";

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private FacebookPosts _facebookPosts;
    private boolean _sneakPeek;

    @NonNull
    public static FacebookPostListFragment newInstance(@NonNull FacebookPosts facebookPosts, boolean sneakPeek) {
        FacebookPostListFragment fragment = new FacebookPostListFragment();
        fragment._facebookPosts = facebookPosts;
        fragment._sneakPeek = sneakPeek;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ListView list = new ListView(requireContext());
        // The base adapter fills text1 with the item's toString; getView then overwrites text1
        // with the handle and text2 with the message.
        ArrayAdapter<Post> adapter = new ArrayAdapter<Post>(requireContext(), android.R.layout.simple_list_item_2, android.R.id.text1) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Post post = getItem(position);
                TextView handle = view.findViewById(android.R.id.text1);
                handle.setText(post.handle);
                // Every handle line takes the same feature-wide logo color.
                handle.setTextColor(_facebookPosts.getLogoColor());
                ((TextView) view.findViewById(android.R.id.text2)).setText(post.message);
                return view;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Post post = adapter.getItem(position);
            // A post without a permalink does nothing when tapped.
            if (post.link != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(post.link)));
            }
        });

        // Network reads must stay off the main thread, so posts are loaded here and only the
        // adapter update is posted back.
        new Thread(() -> {
            List<Post> posts = loadPosts();
            _handler.post(() -> adapter.addAll(posts));
        }, TAG).start();
        return list;
    }

    /**
     * Reads the posts of each handle. A sneak peek keeps at most the feature's max items to show.
     */
    @WorkerThread
    @NonNull
    private List<Post> loadPosts() {
        List<Post> posts = new ArrayList<>();
        for (String handle : _facebookPosts.getHandles()) {
            // For a feed URL F, handle "news" and limit 10, this gives F + "/news/posts?limit=10".
            String url = _facebookPosts.getFeedUrl() + "/" + handle + "/posts?limit=" + _facebookPosts.getLimit();
            try (Reader reader = new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8)) {
                // The response must be an object with a "data" array of objects; any other shape
                // throws and ends this handle's loop.
                for (JsonElement element : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("data")) {
                    JsonObject post = element.getAsJsonObject();
                    // A missing or JSON-null "message" or "permalink_url" becomes null rather than
                    // failing.
                    posts.add(new Post(handle, Feature.getSettingString("message", post),
                            Feature.getSettingString("permalink_url", post)));
                }
            } catch (IOException | RuntimeException e) {
                // Posts read from this handle before the failure stay in the list, and the loop
                // goes on with the next handle.
                Log.e(TAG, "Cannot read the posts of " + handle, e);
            }
        }
        // Trimming happens after all handles are read, so with two handles of 10 posts each and a
        // max of 5, only the first handle's first five posts remain.
        if (_sneakPeek && posts.size() > _facebookPosts.getMaxItemsToShow()) {
            return posts.subList(0, _facebookPosts.getMaxItemsToShow());
        }
        return posts;
    }

    private static class Post {
        @NonNull
        final String handle;
        @Nullable
        final String message;
        @Nullable
        final String link;

        Post(@NonNull String handle, @Nullable String message, @Nullable String link) {
            this.handle = handle;
            this.message = message;
            this.link = link;
        }
    }
}
