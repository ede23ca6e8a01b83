/*
 * A SwipeRefreshLayout whose pull-to-refresh gesture can be gated by a listener: when one is set,
 * it alone decides whether the content can still scroll up, otherwise the layout's own check of
 * its child is used.
 */
package com.ralbezo.app;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * A SwipeRefreshLayout that asks its listener whether the content can still scroll up.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    private OnChildScrollUpListener mScrollListener;

    public interface OnChildScrollUpListener {
        boolean canChildScrollUp();
    }

    public CustomSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChildScrollUpListener(OnChildScrollUpListener listener) {
        mScrollListener = listener;
    }

    /**
     * A true answer lets the content scroll instead of starting a refresh.
     */
    @Override
    public boolean canChildScrollUp() {
        if (mScrollListener != null) {
            return mScrollListener.canChildScrollUp();
        }
        return super.canChildScrollUp();
    }
}
