package com.rennelin.djmalaysiafullbass;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * The type Column grid layout manager.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The minimum column count given to the constructor. The attach and layout recalculations
     * start from it, not from the last span set.
     */
    protected int columnCount;
    /**
     * The Recycler view ref.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Instantiates a new Column grid layout manager.
     *
     * @param context   the context
     * @param columnCount the column count
     */
    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        this.columnCount = columnCount;
    }

    /**
     * Calculate span count int.
     *
     * @param minimumColumnCount the minimum column count
     * @return the int
     */
    protected final int calculateSpanCount(int minimumColumnCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return minimumColumnCount;
        }

        // A width of 0 means the view has not been laid out yet. The listener recomputes the count
        // after layout, and the minimum is used until then.
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return minimumColumnCount;
        }

        Context cxt = recyclerView.getContext();
        if (DisplayUtils.isAutoColumnCount(cxt)) {
            int recyclerViewWidth = recyclerView.getWidth();
            // minimumColumnCount must be above zero, as it divides here; this is integer division.
            int imageWidthWithMargins = DisplayUtils.getReferenceGridWidth(cxt) / minimumColumnCount;
            int columnCount = minimumColumnCount;
            int minDifference = Integer.MAX_VALUE, precMinDifference = minDifference;
            // Up to nine counts are tried, starting at the minimum, and the search stops once the
            // gap grows again. Example: width 1080, reference 720, minimum 2 gives target 360.
            // Counts 2, 3 and 4 give gaps of 180, 0 and 90, so the result is 3.
            for (int colCount=minimumColumnCount; colCount<minimumColumnCount+9; colCount++) {
                int difference = Math.abs((recyclerViewWidth / colCount) - imageWidthWithMargins);
                if (difference < minDifference) {
                    minDifference = difference;
                    columnCount = colCount;
                }
                else if (difference > precMinDifference) {
                    break;
                }
                precMinDifference = difference;
            }
            return columnCount;
        } else {
            return minimumColumnCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The view is stored before calculateSpanCount so the calculation can read its width. A
        // weak reference keeps the view from being retained.
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Once cleared, calculateSpanCount returns its minimum unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * The type Span count layout listener.
     */
    @SuppressWarnings("deprecation")
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        /**
         * Instantiates a new Span count layout listener.
         *
         * @param recyclerView the recycler view
         */
        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so it runs only once.
                // removeGlobalOnLayoutListener is the name used before JELLY_BEAN.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // This assumes the RecyclerView still uses a GridLayoutManager.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // The count is recomputed from the minimum given to the constructor.
            layoutManager.setSpanCount(calculateSpanCount(columnCount));
        }
    }
}
