/*
 * A RecyclerView that lets go of its adapter whenever it is detached from a window; the three
 * constructors only pass their arguments through to RecyclerView.
 */
package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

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
        // Passing true also removes and recycles the current item views; nothing here sets the
        // adapter back, so one must be set again after reattaching.
        swapAdapter(null, true);
    }
}
