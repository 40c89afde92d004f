package com.lorrolia.djnofinasiaremixviral;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Class that is similar to {@link GridLayoutManager}, but that automatically calculates the
 * span count based on the preferred column count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The preferred column count.
     */
    protected int spanCount;

    /**
     * The current recycler view that is being used.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Constructor specifying the activity context and the preferred number of columns.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Records the preferred count. Calculated counts are set through super and leave it, so
        // every recalculation starts from the preferred count.
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Kept weak so the layout manager does not keep a detached RecyclerView alive.
        recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(calculateSpanCount(spanCount));
    }
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    final protected class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeGlobalOnLayoutListener is the name before API 16. The listener removes itself
            // first, so it runs only once per registration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    final protected int calculateSpanCount(int spanCount) {
        int calculatedSpanCount = spanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return calculatedSpanCount;

        int width = recyclerView.getWidth();
        if (width == 0) {
            // Width not known yet: recalculate once the view has been laid out.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener( new SpanCountLayoutListener(recyclerView));
            return calculatedSpanCount;
        }
        Context context = recyclerView.getContext();

        // only when they support N-column mode
        if (ScreenUtils.isColumnMode(context)) {
            // spanCount must be above 0. Counts from spanCount up to spanCount+8 are tried,
            // stopping at the first increase in difference, so the result is never below
            // spanCount. Example: screen 1080 px, spanCount 2, pref 540. With width 1000, count 2
            // gives 500 (diff 40) and count 3 gives 333 (diff 207), so 2 is returned.
            int prefWidth = ScreenUtils.getScreenWidthPixels(context)/spanCount;
            int diff = Integer.MAX_VALUE;
            int bestSpanCount = calculatedSpanCount;
            int maxIter = calculatedSpanCount + 9;
            for (int count = calculatedSpanCount; count < maxIter; count++) {
                int newWidth = width / count;
                int newDiff = Math.abs(newWidth - prefWidth);
                if (newDiff < diff) {
                    diff = newDiff;
                    bestSpanCount = count;
                } else if (newDiff > diff) {
                    return bestSpanCount;
                }
            }
            calculatedSpanCount = bestSpanCount;
        }
        return calculatedSpanCount;
    }
}
