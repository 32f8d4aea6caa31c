package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/** Extends GridLayoutManager to automatically set number of columns based on device size
 * and size of RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * This listener fires after the first layout gives the RecyclerView a width. It removes itself
	 * so that it runs only once.
	 */
	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public ColumnLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// Run once: unhook, then recompute the span count now that the view has a width
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// spanCount here is the outer manager's field, the last value passed to setSpanCount.
			// The computed count goes to GridLayoutManager only, so it never becomes the base.
			int computedSpanCount = computeSpanCount(spanCount);
			ColumnGridLayoutManager.super.setSpanCount(computedSpanCount);

		}
	}

	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * The count comes back unchanged when no view is attached or the screen is not large. At width
	 * 0 the work is deferred to a layout listener, and the input is returned for now.
	 */
	protected final int computeSpanCount(int spanCount) {
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null)
			return spanCount;
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
			return spanCount;
		}
		Context context = recyclerView.getContext();
		if (ScreenUtils.isLargeScreen(context)) {
			int rvWidth = recyclerView.getWidth();
			int deviceWidthInPortrait = ScreenUtils.getPortraitWidth(context);
			// Target column width: device width split into the requested span count
			int goalSizePx = deviceWidthInPortrait / spanCount;
			// Example: a portrait width of 800 and a spanCount of 2 give a goal of 400. A 1280-px
			// view then tries 2 spans (640, delta 240), 3 spans (426, delta 26) and 4 spans (320,
			// delta 80), stops, and chooses 3.
			int bestDelta = Integer.MAX_VALUE;
			int lastDelta = Integer.MAX_VALUE;
			int result = spanCount;
			// Try up to 8 extra spans; stop once the column width moves away from the goal again
			for (int i = 0; i < 9; i++) {
				int spans = spanCount + i;
				int columnSize = rvWidth / spans;
				int delta = Math.abs(columnSize - goalSizePx);
				if (delta < bestDelta) {
					bestDelta = delta;
					result = spans;
				}
				else if (delta > lastDelta) {
					break;
				}
				lastDelta = delta;
			}
			spanCount = result;
		}
		return spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		super.setSpanCount(computeSpanCount(this.spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		// The reference is cleared on detach, so computeSpanCount returns the requested count
		// unchanged until the next attach.
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

}
