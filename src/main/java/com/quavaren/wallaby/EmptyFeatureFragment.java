/*
 * Supplies a screen with no content for a feature that has none. Selecting such a feature still
 * shows a screen of its own, built by onCreateView as a bare FrameLayout.
 */
package com.quavaren.wallaby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.feature.Feature;

/**
 * The plain empty content of a feature that has none of its own.
 */
public class EmptyFeatureFragment extends Fragment {

    @NonNull
    public static EmptyFeatureFragment newInstance(@NonNull Feature feature) {
        return new EmptyFeatureFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The frame has no children, so it draws nothing.
        return new FrameLayout(requireContext());
    }
}
