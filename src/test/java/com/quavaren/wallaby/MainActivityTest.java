/*
 * Tests the start screen and provides the texts and select helpers that the other test classes
 * import. The test selects the third top-level feature. It then checks that the start list is
 * hidden while the child screen shows and that back brings the list back.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Reads the adapter items' toString, not the rendered rows, so it depends on the item class's
     * text.
     */
    static List<String> texts(AbsListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add(adapter.getItem(i).toString());
        }
        return texts;
    }

    static void select(AbsListView list, int position) {
        // A fresh row view is built for the position, which also serves as the id; idling then
        // runs the fragment transaction the click starts.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theStartListsTheTopLevelFeaturesAndBackReturnsToThem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AbsListView list = (AbsListView) activity.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Podcast", "Facebook", "More"), texts(list));

        select(list, 2);
        assertEquals(View.GONE, list.getVisibility());
        View screen = activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        assertEquals(Arrays.asList("Call the Studio", "Sponsor"), texts((AbsListView) screen));

        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.getVisibility());
        // The feature with id 4 has no children.
        assertTrue(activity.getFeaturesWithParent(4).isEmpty());
    }
}
