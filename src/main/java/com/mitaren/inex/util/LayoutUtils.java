/*
 * Sizes RecyclerView grids from the screen width.
 */
package com.mitaren.inex.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class LayoutUtils {

    /**
     * Grid columns for the screen width: one per 180 dp, two at the least.
     */
    public static int getGridSpanCount(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // widthPixels / density is the width in dp. 1080 px at density 3 is 360 dp, so 2 columns;
        // 1600 px at density 2 is 800 dp, 4.44 truncated to 4.
        return Math.max(2, (int) (metrics.widthPixels / metrics.density / 180));
    }
}
