/*
 * A ListView that hands every overscroll it receives to an optional listener, so a screen can
 * react when the list is pulled past an edge.
 */
package com.pelteza.lolchat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that reports overscrolls (e.g. pulling past the top) to an OnOverScrollListener.
 */
public class ListViewEx extends ListView {

    public interface OnOverScrollListener {
        void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }

    private OnOverScrollListener onOverScrollListener;

    public ListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnOverScrollListener(OnOverScrollListener onOverScrollListener) {
        this.onOverScrollListener = onOverScrollListener;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // The base handling runs first so the list keeps its normal overscroll behaviour; with no
        // listener set, nothing else happens.
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (onOverScrollListener != null) {
            onOverScrollListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }
}
