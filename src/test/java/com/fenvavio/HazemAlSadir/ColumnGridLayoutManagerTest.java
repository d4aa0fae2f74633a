/*
 * Checks that ColumnGridLayoutManager takes its column count from the RecyclerView's width. Before
 * any width is known, it keeps the count given to its constructor. Once a width exists, it picks
 * the count whose column width comes nearest the target, both after a layout pass and on attaching
 * or reattaching to a view that already has a width.
 */
package com.fenvavio.HazemAlSadir;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// mdpi, so 1 dp = 1 px: target grid 360 px, columns aimed at 360 / 2 = 180 px.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h800dp-mdpi")
public class ColumnGridLayoutManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout root = new FrameLayout(activity);
    private final RecyclerView grid = new RecyclerView(activity);
    private final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);

    /**
     * Idling the main looper runs the pending measure and layout passes.
     */
    private void layOut() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void attachedBeforeWidthTheLayoutListenerSetsTheNearestCount() {
        grid.setLayoutManager(manager);
        activity.setContentView(grid);
        assertEquals(2, manager.getSpanCount());
        layOut();
        assertEquals(1024, grid.getWidth());
        // 1024 / 5 = 204, / 6 = 170, / 7 = 146: 170 is nearest 180.
        assertEquals(6, manager.getSpanCount());
        // Detaching and attaching again leaves the count at 6 at full width.
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(grid);
        assertEquals(6, manager.getSpanCount());
    }

    @Test
    public void attachedAfterWidthCountsAtOnceAndEachReattachCountsFromTheMinimum() {
        root.addView(grid);
        activity.setContentView(root);
        layOut();
        grid.setLayoutManager(manager);
        assertEquals(6, manager.getSpanCount());
        root.removeView(grid);
        root.addView(grid);
        layOut();
        assertEquals(6, manager.getSpanCount());
        grid.getLayoutParams().width = 360;
        grid.requestLayout();
        // The new width is laid out before the reattach, so the reattach sees 360 px with no
        // further layout pass.
        layOut();
        root.removeView(grid);
        root.addView(grid);
        // 360 px: 2 columns of 180 px.
        assertEquals(360, grid.getWidth());
        assertEquals(2, manager.getSpanCount());
    }
}
