package com.fenvavio.HazemAlSadir;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that can automatically adjust the number of columns to keep columns widths as
 * close as possible to a target width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * This holds the value given to the constructor or to setSpanCount. It serves as the minimum
     * for each recalculation, whose result is set without replacing it.
     */
    protected int spanCount;
    /**
     * Held weakly so the manager does not keep a view alive, and cleared on detach. An empty
     * reference makes calculateSpanCount return the minimum.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Compute the ideal span count; the minimum span count is the one passed in; the
     * actual span count may be greater to bring column widths as close as possible to a target
     * width. This may be called multiple times, for example after the layout listener has been called.
     *
     * @param spanCount The span count passed to the constructor or by setSpanCount()
     * @return The ideal span count
     */
    protected final int calculateSpanCount(int spanCount) {
        final int minSpanCount = spanCount;
        int bestSpanCount = 0;
        RecyclerView recyclerView = this.recyclerViewRef.get();

        if (recyclerView == null) {
            return minSpanCount;
        } else if (recyclerView.getWidth() == 0) {
            // If this is call before the RecyclerView's width has been calculated, set a listener so we can
            // calculate the number of columns when we have the width.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new GlobalLayoutListener(recyclerView));
            return minSpanCount;
        }

        Context context = recyclerView.getContext();

        // Pick the column count whose column width is closest to the target width
        if (LayoutUtils.isGridAdaptive(context)) {
            bestSpanCount = minSpanCount;
            int gridWidth = recyclerView.getWidth();
            // spanCount must be at least 1. For example, a 1200 px target over 2 columns gives 600
            // px. A 1800 px grid tries 900, then 600, then 450 px and settles on 3 columns.
            int targetSpanWidth = LayoutUtils.getTargetGridWidth(context) / minSpanCount;
            int desiredSpanCount = 0;
            int lastDistance = Integer.MAX_VALUE;

            // At most 9 counts are tried, from the minimum to the minimum plus 8. On an equal
            // distance the loop neither updates nor stops, so the smaller count is kept.
            while (desiredSpanCount < 9) {
                // Width of each column with this many columns
                int spanWidth = gridWidth / (minSpanCount + desiredSpanCount);
                // Calculate the distance of this column width from the desired column width
                int currentDistance = Math.abs(spanWidth - targetSpanWidth);

                if (currentDistance < lastDistance) {
                    bestSpanCount = minSpanCount + desiredSpanCount;
                    lastDistance = currentDistance;
                } else if (currentDistance > lastDistance) {
                    // As desiredSpanCount increases the column width will get farther from the target width
                    break;
                }

                desiredSpanCount++;
            }
        } else {
            bestSpanCount = minSpanCount;
        }

        return bestSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // If the width is still 0, the global layout listener recomputes the span count later.
        super.setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // The count given here becomes the minimum; a recalculation sets its result through
        // super.setSpanCount, so the next one starts from the same minimum.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Recomputes the span count once the RecyclerView has been laid out.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener only exists from API 16 onward.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Whatever layout manager the view has at this point must be a GridLayoutManager, or
            // the cast fails.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            int spanCount = ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.spanCount);
            if (layoutManager == ColumnGridLayoutManager.this) {
                ColumnGridLayoutManager.super.setSpanCount(spanCount);
            } else {
                layoutManager.setSpanCount(spanCount);
            }
        }
    }
}
