package com.quavaren.wallaby.feature;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * What a selected feature asks of the screen that holds it.
 */
public interface FeatureSupportInterface {
    /**
     * Show the feature's content in place of the current screen.
     */
    void showFeatureFragment(@NonNull Feature feature, @NonNull Fragment fragment);

    /**
     * Show a dialog for the feature.
     */
    void showFeatureDialogFragment(@NonNull Feature feature, @NonNull DialogFragment fragment);

    /**
     * The features whose parent is the given feature id, in the configuration's order.
     */
    @NonNull
    List<Feature> getFeaturesWithParent(int parentId);
}
