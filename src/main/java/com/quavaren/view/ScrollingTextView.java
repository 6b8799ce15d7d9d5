package com.quavaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * A TextView that scrolls its text horizontally within the bounds
 * of the view.
 */
public class ScrollingTextView extends TextView implements Runnable {
    // default speed
    private static final float DEFAULT_SPEED = 15;

    // listener
    public static interface ScrollingTextViewListener {
        /**
         * Called when scrolling completes.
         * @param scrollingTextView Reference to the scrolling text view
         */
        public void onScrollFinished(ScrollingTextView scrollingTextView);
    }

    // scroller
    private Scroller _scroller;

    // listener
    private ScrollingTextViewListener _listener;

    // scroll speed
    private float _speed = DEFAULT_SPEED;

    // if true, text will start scrolling again immediately after
    // a scroll has finished
    private boolean _continuousScrolling = true;

    /**
     * All constructors must call initializeScrollingTextView, because onLayout and run dereference
     * _scroller.
     */
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeScrollingTextView(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeScrollingTextView(context);
    }

    public ScrollingTextView(Context context) {
        super(context);
        initializeScrollingTextView(context);
    }

    public void setListener(ScrollingTextViewListener listener) {
        _listener = listener;
    }

    public void setContinuousScrolling(boolean flag) {
        _continuousScrolling = flag;
    }

    public void setSpeed(float speed) {
        _speed = speed;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // scrolling not already in progress, start now
        if (_scroller.isFinished()) {
            // Layout can run many times. A new scroll starts only when none is running, so a
            // relayout never restarts the text mid-pass.
            scroll();
        }
    }

    /**
     * This polls by reposting itself to the view's queue until the scroller finishes. It then
     * notifies the listener once and, if continuous, starts the next pass.
     */
    public void run() {
        // check to see if we are done scrolling
        if (_scroller.isFinished()) {
            // call listener
            if (_listener != null) {
                _listener.onScrollFinished(this);
            }
            if (_continuousScrolling) {
                scroll();
            }
            return;
        }
        // still working, post to queue
        this.post(this);
    }

    private void scroll() {
        // determine total width to scroll
        int padding = getWidth() - getPaddingLeft() - getPaddingRight();
        // Example: width 200 with padding 10 and 10 gives 180. Text 300 px wide gives distance
        // 480, and at speed 15 the duration is 7200 ms. The scroll starts at x = -180 and ends at
        // 300, so the text enters at the right and leaves fully off the left.
        int distance = padding + (int)getPaint().measureText(getText().toString());
        // _speed is milliseconds per pixel, so a larger value scrolls more slowly.
        int duration = (int)(distance * _speed);

        // start scroller and add running action to queue
         _scroller.startScroll(-padding, 0, distance, 0, duration);
        this.post(this);
    }

    private void initializeScrollingTextView(Context context) {
        _scroller = new Scroller(context, new LinearInterpolator());
        // Handing the scroller to TextView lets its scroll computation move the text. The
        // interpolator gives a constant speed.
        setScroller(_scroller);
    }
}
