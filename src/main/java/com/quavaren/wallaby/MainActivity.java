/*
 * Reads the feature configuration asset into Feature objects with their parent ids, lists the
 * features whose parent is 0, and calls a tapped one's onSelected with the activity as both
 * Context and FeatureSupportInterface. Features show their screens through showFeatureFragment,
 * which replaces the content container and adds a back stack entry, or through
 * showFeatureDialogFragment. A back stack listener hides the list while any entry is on the stack
 * and shows it again once back empties it. getFeaturesWithParent lets container features find
 * their children.
 */
package com.quavaren.wallaby;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureFactory;
import com.quavaren.wallaby.feature.FeatureSupportInterface;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the top-level features of the app's feature configuration. A selected feature shows its
 * screen in place of the list, and back returns to the list.
 */
public class MainActivity extends FragmentActivity implements FeatureSupportInterface {
    private static final String TAG = "MainActivity";
    private static final String CONFIGURATION = "features.json";
    private static final String JSON_FEATURES = "features";

    private final List<Feature> _features = new ArrayList<>();
    /**
     * A feature without a parent id reads as 0 and so counts as top-level.
     */
    private final Map<Feature, Integer> _parentIds = new HashMap<>();
    private ListView _list;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before getFeaturesWithParent, which reads the lists it fills.
        readFeatures();

        List<Feature> topLevel = getFeaturesWithParent(0);
        List<String> names = new ArrayList<>(topLevel.size());
        for (Feature feature : topLevel) {
            names.add(feature.getName());
        }
        _list = new ListView(this);
        _list.setId(android.R.id.list);
        _list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        _list.setOnItemClickListener((parent, view, position, id) -> topLevel.get(position).onSelected(this, this));
        setContentView(_list);

        // Fragments are placed in the same content container as the list, so the list is hidden
        // while any back stack entry exists.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> _list.setVisibility(
                getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE));
    }

    private void readFeatures() {
        try (Reader reader = new InputStreamReader(getAssets().open(CONFIGURATION), StandardCharsets.UTF_8)) {
            JsonObject configuration = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement element : configuration.getAsJsonArray(JSON_FEATURES)) {
                JsonObject obj = element.getAsJsonObject();
                Feature feature = FeatureFactory.create(obj);
                // Configuration entries the factory returns null for are skipped and never listed.
                if (feature != null) {
                    _features.add(feature);
                    _parentIds.put(feature, Feature.getSettingInt(FeatureFactory.JSON_PARENT_ID, obj));
                }
            }
        } catch (IOException e) {
            // When reading fails, the lists stay empty and the screen shows no features.
            Log.e(TAG, "Cannot read the feature configuration.", e);
        }
    }

    @Override
    public void showFeatureFragment(@NonNull Feature feature, @NonNull Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(feature.getName())
                .commit();
    }

    @Override
    public void showFeatureDialogFragment(@NonNull Feature feature, @NonNull DialogFragment fragment) {
        // Dialogs are shown without a back stack entry, so the list stays visible behind them.
        fragment.show(getSupportFragmentManager(), feature.getName());
    }

    @NonNull
    @Override
    public List<Feature> getFeaturesWithParent(int parentId) {
        List<Feature> children = new ArrayList<>();
        for (Feature feature : _features) {
            // This is a linear scan in configuration order, so the children keep the order they
            // have in the file.
            if (_parentIds.get(feature) == parentId) {
                children.add(feature);
            }
        }
        return children;
    }
}
