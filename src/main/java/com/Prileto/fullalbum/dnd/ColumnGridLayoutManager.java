/*
 * Chooses the grid's column count from the RecyclerView's width on tablets and keeps the
 * constructor's count on other devices. The count is worked out when the view is attached; if the
 * view has no width yet, a one-shot layout listener works it out again after the next layout pass.
 * The view is held only through a weak reference, cleared on detach.
 */
package com.Prileto.fullalbum.dnd;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager which estimates most suitable number of columns based on
 * available screen space.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Deferred recalculation for a view that had zero width. It removes itself before anything
     * else, so it runs once per registration.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            // Applies the new count to whatever GridLayoutManager the view currently has, which is
            // expected to be this one.
            layoutManager.setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(defaultSpanCount));
        }

    }

    /**
     * Empty until attach and again after detach, so calculateSpanCount returns the default count
     * while no view is held.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Copy of the count last applied, updated by every setSpanCount call.
     */
    protected int spanCount;
    /**
     * The constructor's count. Each recalculation starts from it, not from the last result, so
     * attaching again does not raise the count.
     */
    private final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    /**
     * defaultColumn must be positive on tablets, because it divides the screen width and is the
     * first candidate count.
     */
    protected final int calculateSpanCount(int defaultColumn) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (null == recyclerView) {
            return defaultColumn;
        } else if (0 == recyclerView.getWidth()) {
            // No width yet, so the default count is used for now and the listener corrects it
            // after layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return defaultColumn;
        }

        Context context = recyclerView.getContext();
        int pixelWidth = recyclerView.getWidth();

        if (DisplayUtils.isTablet(context)) {
            // The target column width is the screen width in dp divided by the default count,
            // compared below with the view's pixel width split into candidate counts.
            int targetColumnWidth = DisplayUtils.getScreenWidthDp(context) / defaultColumn;
            int bestColumnCount = defaultColumn;
            int bestTolerance = Integer.MAX_VALUE;
            int previousTolerance = Integer.MAX_VALUE;

            // Try up to nine column counts from the default one and stop as soon as
            // the column width starts moving away from the target width
            for (int i=0; i<9; i++) {
                int currentColumnCount = defaultColumn + i;
                int columnPixelWidth = pixelWidth/currentColumnCount;
                int currentTolerance = Math.abs(columnPixelWidth - targetColumnWidth);
                // Example: screen 960 dp, default 3, view 1920 px, target 320. Counts 3 to 6 give
                // widths 640, 480, 384, 320 with tolerances 320, 160, 64, 0; count 7 gives 274,
                // tolerance 46, which is higher than the previous one, so 6 is returned.
                if (currentTolerance < bestTolerance) {
                    bestTolerance = currentTolerance;
                    bestColumnCount = currentColumnCount;
                } else if (currentTolerance > previousTolerance) {
                    return bestColumnCount;
                }
                previousTolerance = currentTolerance;
            }

            return bestColumnCount;

        } else {
            return defaultColumn;
            
        }

    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Drops the view so a later recalculation falls back to the default and the layout manager
        // no longer refers to it.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

}
