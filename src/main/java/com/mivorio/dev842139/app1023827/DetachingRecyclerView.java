/*
 * Subclass of RecyclerView that calls swapAdapter(null, true) when the view is detached from its
 * window, so the adapter is released and existing item views are removed and recycled. The
 * constructors only pass their arguments on.
 */
package com.mivorio.dev842139.app1023827;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drop the adapter once the view has left the window.
        swapAdapter(null, true);
    }
}
