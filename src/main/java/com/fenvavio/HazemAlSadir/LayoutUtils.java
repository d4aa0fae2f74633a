/*
 * Reads grid settings from app resources, so their values follow whichever resource qualifiers
 * match the current configuration.
 */
package com.fenvavio.HazemAlSadir;

import android.content.Context;

public final class LayoutUtils {
    private LayoutUtils() {
    }

    /**
     * Returns true when grids pick their column count from the target grid width.
     */
    public static boolean isGridAdaptive(Context context) {
        return context.getResources().getBoolean(R.bool.grid_adaptive);
    }

    /**
     * Returns the target grid width in pixels.
     */
    public static int getTargetGridWidth(Context context) {
        // The dimension is converted to whole pixels for the current density.
        return context.getResources().getDimensionPixelSize(R.dimen.target_grid_width);
    }
}
