/*
 * Drives the app the way a user would and prints each screen as text. It starts the media service,
 * builds the activity and prints the first screen. Then, for each name in the select property, it
 * finds the visible list, clicks the matching row, waits and prints again. It stops at the first
 * name not found. A printed screen is the visible view tree plus any showing dialog, any intent
 * started for another app and the podcast audio in play.
 */
package com.quavaren.wallaby;

import static com.quavaren.wallaby.MainActivityTest.select;
import static com.quavaren.wallaby.MainActivityTest.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quavaren.TestHost;
import com.quavaren.media.Song;
import com.quavaren.wallaby.util.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start here: launches MainActivity under Robolectric, its host, with the shipped
 * feature configuration, and prints what the screen shows. The property select names what to
 * select, screen after screen, such as -Dselect="More/Call the Studio". The configuration's content
 * is served from stubs/http at localhost:8000. It is not one of the tests; the README runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws InterruptedException {
        TestHost.startMediaService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(activity);
        // With the property unset, split yields one empty name, which is skipped, so only the
        // first screen prints; empty names from doubled or edge slashes are skipped too.
        for (String name : System.getProperty("select", "").split("/")) {
            if (name.isEmpty()) continue;
            AbsListView list = findList(activity.getWindow().getDecorView());
            // The name is trimmed for matching against the adapter items' text, but printed as
            // given.
            int position = list != null ? texts(list).indexOf(name.trim()) : -1;
            if (position < 0) {
                System.out.println("No \"" + name + "\" on the screen.");
                return;
            }
            System.out.println("> select " + name);
            select(list, position);
            // Content is read from the network and audio prepared meanwhile.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            print(activity);
        }
    }

    private static void print(MainActivity activity) {
        List<String> lines = new ArrayList<>();
        describe(activity.getWindow().getDecorView(), lines);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may belong to an earlier screen, so it is printed only while still
        // showing.
        if (dialog != null && dialog.isShowing()) {
            lines.add("[dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() + " [OK]");
        }
        // Taking the next started intent consumes it, so each one prints only once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            lines.add("[opened in another app] " + started.getAction() + " " + started.getDataString());
        }
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (screen instanceof AudioRssFeedFragment && ((AudioRssFeedFragment) screen)._audioManager.isPlaying()) {
            AudioManager audio = ((AudioRssFeedFragment) screen)._audioManager;
            Song song = audio.getSong();
            lines.add("[playing] " + (song != null ? song.getTitle() : "") + " from " + audio.getStreamUrl());
        }
        System.out.println("---- screen ----");
        for (String line : lines) {
            System.out.println(line);
        }
        System.out.println("----------------");
    }

    private static void describe(View view, List<String> lines) {
        // Hidden views and their whole subtrees are left out.
        if (view.getVisibility() != View.VISIBLE) return;
        // The list case must come before the ViewGroup case; rows are built from the adapter, so
        // every item prints, not only the rows on screen, each as one line joined with slashes.
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                List<String> row = new ArrayList<>();
                describe(list.getAdapter().getView(i, null, list), row);
                lines.add("* " + String.join(" / ", row));
            }
        } else if (view instanceof WebView) {
            lines.add("[web page] " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView) {
            lines.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), lines);
            }
        }
    }

    /**
     * Children are searched from last to first, so the last-added visible list wins.
     */
    private static AbsListView findList(View view) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof AbsListView) return (AbsListView) view;
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                AbsListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }
}
