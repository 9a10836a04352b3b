/*
 * Picks a grid column count to suit the RecyclerView this manager is attached to. The count passed
 * to setSpanCount is kept as the base, and computeSpanCount turns it into the count actually
 * applied. The applied count is set when the manager is attached, or after the first layout if the
 * view has no width yet. While detached, or when DeviceUtils says no adjustment is needed, the
 * base count is used unchanged.
 */
package com.valvoria.school;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Base count from the last public setSpanCount call. Adjusted counts are always derived from
     * this value, so repeated recomputation does not compound.
     */
    protected int columnCount;
    /**
     * Starts empty, so computeSpanCount returns the base count until onAttachedToWindow stores the
     * view. It is weak so the manager does not hold the view strongly.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView recycler = recyclerRef.get();

        if (recycler == null) {
            return spanCount;
        }

        // If the width is 0, wait until the recycler layout, then update the span count
        if (recycler.getWidth() == 0) {
            // A view that has not been laid out yet has no width to divide. The listener re-runs
            // this method once after the first layout.
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recycler));
            return spanCount;
        }

        // Pick the span count whose item width comes closest to the reference item width
        Context context = recycler.getContext();
        if (DeviceUtils.shouldAdjustColumns(context)) {
            int recyclerWidth = recycler.getWidth();
            // Target item width is the reference width split over the base count.
            int idealItemWidth = DeviceUtils.getReferenceWidth(context) / spanCount;

            int i;
            int spanDifference = 0;
            int lastSpanDifference = Integer.MAX_VALUE;
            int lastMatchingSpanCount = spanCount;
            // At most nine candidates are tried. The result is never below the base count.
            int maxSpanCount = spanCount + 9;

            for (i = spanCount; i < maxSpanCount; i++) {
                int itemWidth = recyclerWidth / i;
                spanDifference = Math.abs(itemWidth - idealItemWidth);
                // The strict comparison keeps the smaller count on a tie. The loop stops as soon
                // as the gap grows. For example, with base 2, reference 720 and width 1080, the
                // ideal width is 360; 2 gives a gap of 180, 3 gives 0, and 4 gives 90, so the loop
                // stops and returns 3.
                if (spanDifference < lastSpanDifference) {
                    lastMatchingSpanCount = i;
                    lastSpanDifference = spanDifference;
                } else if (spanDifference > lastSpanDifference) {
                    break;
                }
            }

            return lastMatchingSpanCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recycler) {
        super.onAttachedToWindow(recycler);
        recyclerRef = new WeakReference<RecyclerView>(recycler);
        // The computed count goes to the superclass alone, so columnCount stays the base count.
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recycler, RecyclerView.Recycler goingAway) {
        super.onDetachedFromWindow(recycler, goingAway);
        // Clearing the reference makes later computations fall back to the base count.
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Stores the base count; onAttachedToWindow and the listener bypass this override.
        columnCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView recycler = recyclerView;

            // Removes itself first so the recount runs only once. Levels below JELLY_BEAN need the
            // older method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recycler.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
