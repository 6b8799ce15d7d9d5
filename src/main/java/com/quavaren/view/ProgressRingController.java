package com.quavaren.view;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Controls a progress bar and a label that reports its progress
 */
public class ProgressRingController implements View.OnClickListener{
    // constants
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();

    // container view
    private final View _container;

    // progress bar
    private final ProgressBar _progressBar;

    // label
    private final TextView _label;

    // whether or not to show percentage instead of progress
    private final boolean _showPercentage;

    // tag
    private Object _tag;

    // onclick listener
    private OnClickListener _onClickListener;

    /**
     * Control a progress bar and text view. The container should at a minimum contain the progress
     * bar and label, and it may optionally contain other views.
     * @param container Container view
     * @param progressBarId id of progress bar view
     * @param labelId id of label view
     * @param showPercentage whether to show percentage instead of progress amount
     */
    public ProgressRingController(View container, int progressBarId, int labelId, boolean showPercentage) {
        // Both views are looked up inside the container. The ids must name a ProgressBar and a
        // TextView, and any other view type throws ClassCastException.
        this (container, container.findViewById(progressBarId),
                container.findViewById(labelId), showPercentage);
    }

    /**
     * Control a progress bar and text view. The container should at a minimum contain the progress
     * bar and label, and it may optionally contain other views.
     * @param container Container view
     * @param progressBar Progress bar view
     * @param label label view
     * @param showPercentage whether to show percentage instead of progress amount
     */
    public ProgressRingController(View container, ProgressBar progressBar, TextView label, boolean showPercentage) {
        _container = container;
        // The container becomes the click target. Its clicks reach onClick below, which forwards
        // them to this controller's own listener. Setting another listener on the container
        // directly would cut that path.
        container.setOnClickListener(this); // set clickable

        _progressBar = progressBar;
        _label = label;
        _showPercentage = showPercentage;

        // A negative value makes updateLabel read the bar's current progress, so the label matches
        // the bar from the start.
        updateLabel(-1);
    }

    /**
     * Set a tag
     */
    public void setTag(Object tag) {
        _tag = tag;
    }

    /**
     * Get tag
     */
    public Object getTag() {
        return _tag;
    }

    /**
     * Set onclick listener. Listener will be triggered by clicking container view (which may be a
     * superview of the progress bar or label).
     */
    public void setOnClickListener(OnClickListener listener) {
        _onClickListener = listener;
    }

    /**
     * Set color of label text
     */
    public void setTextColor(int color) {
        _label.setTextColor(color);
    }

    /**
     * Set colors of progress bar
     * @param foreColor foreground color
     * @param backColor background color
     */
    public void setProgressColors(int foreColor, int backColor) {
        // MULTIPLY tints the drawable's existing pixels, so white areas take the full color and
        // darker areas stay darker.
        Drawable d = _progressBar.getProgressDrawable();
        if (d instanceof LayerDrawable) {
            // set color of background and progress layers
            LayerDrawable layerDrawable = (LayerDrawable)d;

            // Layers are found by the framework's background and progress ids. A layer-list
            // without one of them leaves that part untinted.
            Drawable backDrawable = layerDrawable.findDrawableByLayerId(android.R.id.background);
            if (backDrawable != null) {
                backDrawable.setColorFilter(backColor, PorterDuff.Mode.MULTIPLY);
            }
            Drawable foreDrawable = layerDrawable.findDrawableByLayerId(android.R.id.progress);
            if (foreDrawable != null)
                foreDrawable.setColorFilter(foreColor, PorterDuff.Mode.MULTIPLY);
        } else{
            // no layers, set color of entire progress bar
            d.setColorFilter(foreColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * @see android.widget.ProgressBar#setMax(int)
     */
    public void setMax(int max) {
        _progressBar.setMax(max);
    }

    /**
     * @see android.widget.ProgressBar#getMax()
     */
    public int getMax() {
        return _progressBar.getMax();
    }

    /**
     * @see android.widget.ProgressBar#setProgress(int)
     */
    public void setProgress(int progress) {
        _progressBar.setProgress(progress);
        // The label shows the value passed in, not the bar's stored value. A negative value makes
        // the label read the bar's stored progress instead.
        updateLabel(progress);
    }

    /**
     * @see android.widget.ProgressBar#getProgress()
     */
    public int getProgress() {
        return _progressBar.getProgress();
    }

    /**
     * Show container
     */
    public void show() {
        _container.setVisibility(View.VISIBLE);
    }

    /**
     * Hide container
     */
    public void hide() {
        // INVISIBLE keeps the container's layout space. isShown is true only for VISIBLE, so GONE
        // set elsewhere also counts as hidden.
        _container.setVisibility(View.INVISIBLE);
    }

    /**
     * Determine if container is shown
     */
    public boolean isShown() {
        return _container.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View view) {
        if (_onClickListener != null) {
            // The controller is passed rather than the view, so a listener can tell rings apart
            // with getTag.
            _onClickListener.onClick(this);
        }
    }

    /**
     * Update reported label text. Does NOT change the progress value of the progress bar.
     * @param progress Progress or -1 to use progress bar value
     */
    private void updateLabel(int progress) {
        if (progress < 0) {
            progress = _progressBar.getProgress();
        }
        if (_showPercentage) {
            // Example: progress 37 of max 50 gives 74.0, shown as "74%". "%1.0f" rounds to a whole
            // number.
            float percentage = ((float)progress / _progressBar.getMax()) * 100.0f;
            // The locale is captured once, when the class loads.
            _label.setText(String.format(DEFAULT_LOCALE, "%1.0f%%", percentage));
        } else {
            _label.setText(String.valueOf(progress));
        }
    }

    /**
     * Listener for clicks on progress ring
     */
    public static interface OnClickListener {
        public void onClick(ProgressRingController progressRing);
    }
}
