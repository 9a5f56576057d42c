package com.rennelin.djmalaysiafullbass;

import android.content.Context;

/**
 * The type Display utils.
 *
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Tells whether the column count of grids follows their width.
     *
     * @param context the context
     * @return true if the column count follows the width
     */
    public static boolean isAutoColumnCount(Context context) {
        return context.getResources().getBoolean(R.bool.auto_column_count);
    }

    /**
     * Gets the reference grid width, which the minimum column count fills.
     *
     * @param context the context
     * @return the width in pixels
     */
    public static int getReferenceGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_grid_width);
    }
}
