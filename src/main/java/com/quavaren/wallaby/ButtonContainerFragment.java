/*
 * Shows the names of a button container's child features as a two-column grid or as a list, with
 * an optional fixed row height, and calls the tapped child's onSelected. Names are built in
 * _children order, so a click position picks the matching feature. The host activity must
 * implement FeatureSupportInterface, because the click handler casts it to that type.
 */
package com.quavaren.wallaby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.feature.ButtonContainer;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureSupportInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons of a button container: its child features by name, as a list or as tiles.
 */
public class ButtonContainerFragment extends Fragment {
    private static final int TILE_COLUMNS = 2;

    private ButtonContainer _buttonContainer;
    private List<Feature> _children;

    @NonNull
    public static ButtonContainerFragment newInstance(@NonNull ButtonContainer buttonContainer, @NonNull List<Feature> children) {
        ButtonContainerFragment fragment = new ButtonContainerFragment();
        fragment._buttonContainer = buttonContainer;
        fragment._children = children;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        AbsListView buttons;
        // A grid is used only when list view isn't the default and the container has a tile view;
        // every other combination gets a list.
        if (!_buttonContainer.isListViewDefault() && _buttonContainer.hasTileView()) {
            GridView tiles = new GridView(requireContext());
            tiles.setNumColumns(TILE_COLUMNS);
            buttons = tiles;
        } else {
            buttons = new ListView(requireContext());
        }

        List<String> names = new ArrayList<>(_children.size());
        for (Feature child : _children) {
            names.add(child.getName());
        }
        // The row height is in dp and is converted to pixels: 48 at density 2.0 gives 96 px, and
        // the cast truncates any fraction.
        int rowHeight = (int) (_buttonContainer.getRowHeight() * getResources().getDisplayMetrics().density);
        buttons.setAdapter(new ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1, names) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // A height of zero or less leaves each row at the layout's own height.
                if (rowHeight > 0) {
                    view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
                }
                return view;
            }
        });
        // The activity is passed both as the Context and as the FeatureSupportInterface the child
        // uses to show its screen.
        buttons.setOnItemClickListener((parent, view, position, id) -> _children.get(position)
                .onSelected(requireActivity(), (FeatureSupportInterface) requireActivity()));
        return buttons;
    }
}
