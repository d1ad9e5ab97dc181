package com.draralin.albaloly;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link android.support.v7.widget.GridLayoutManager} that attempts to adjust the number of columns
 * to the width of the attached {@link android.support.v7.widget.RecyclerView}.
 * <p>
 * Starting from the requested column count, up to nine larger counts are tried and the one whose
 * column width comes closest to the reference column width is used.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    protected int spanCount;

    /**
     * A weak reference, so the manager does not keep a detached view alive. Once it is cleared,
     * computeSpanCount returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }


    /**
     * spanCount must be positive because it divides the reference width. Only counts from
     * spanCount up to spanCount + 8 are tried, so the result is never smaller than the input.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recycler = recyclerRef.get();

        if (recycler == null) {
            return spanCount;
        }

        // check if the recycler view has initialised
        if (recycler.getWidth() == 0) {
            // add a listener to initialise the layout manager when the view is laid out.
            // (the listener calls this method again once the width is known)
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recycler));
            // The width is 0 before the first layout, so the requested count is used until the
            // listener recomputes it.
            return spanCount;
        }

        Context context = recycler.getContext();
        if (LayoutUtils.shouldAdjustColumns(context)) {
            int width = recycler.getWidth();
            int spanWidth = LayoutUtils.getReferenceWidth(context) / spanCount;
            int spanError = Integer.MAX_VALUE;
            int lastError = Integer.MAX_VALUE;
            int suggestedSpans = spanCount;
            // go through and compare to determine if spans would fit a bit better with another value
            for (int i = 0; i < 9; i++) {
                int spans = spanCount + i;
                // For example, with a reference width of 1200 and 3 spans (400 each) on a width of
                // 1800, the errors are 200, 50, 40 and then 100, which stops the loop, giving 5
                // spans. Ties keep the smaller count because the test is strict.
                int error = Math.abs((width / spans) - spanWidth);
                if (error < spanError) {
                    spanError = error;
                    // more suitable
                    suggestedSpans = spans;
                } else if (error > lastError) {
                    // no more suitable, stop looping (assume errors won't go back down again)
                    break;
                }
                lastError = error;
            }
            return suggestedSpans;
        } else {
            recycler.getWidth();
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        this.recyclerRef = new WeakReference<>(view);

        // The field holds the count last set from outside, so on reattaching the search starts
        // again from the requested value.
        int spans = computeSpanCount(spanCount);
        super.setSpanCount(spans);

    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        this.recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recycler) {
            super();
            this.recyclerView = recycler;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16. The listener removes itself
            // first so that it runs once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // call again to initialise with new width
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }

    }

}
