/*
 * Checks how ColumnGridLayoutManager sets its span count from the laid-out width. A RecyclerView
 * that requests 3 columns becomes an activity's content, the main looper is idled so layout
 * finishes, and then the span count is read. At mdpi one dp is one pixel, so a landscape width of
 * 1800 px gives 5 columns and a portrait width of 1200 px keeps 3.
 */
package com.draralin.albaloly;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The column count after a RecyclerView is laid out in an activity on a 1200 x 1800 px display. */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
	private static RecyclerView layOut() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
		activity.setContentView(recycler);
		// Layout is posted to the main looper, so without this idle the recycler would not yet be
		// measured and the span count would not have been recomputed.
		TestSupport.idle();
		return recycler;
	}

	@Test
	@Config(qualifiers = "w1800dp-h1200dp-land-mdpi")
	public void landscapeFitsTheColumnsToTheWidth() {
		RecyclerView recycler = layOut();
		assertEquals(1800, recycler.getWidth());
		assertEquals(5, ((ColumnGridLayoutManager) recycler.getLayoutManager()).getSpanCount());

		// Reattached, the search starts again from the requested 3 columns.
		Activity activity = (Activity) recycler.getContext();
		// Replacing the content detaches the recycler, so the next setContentView attaches and
		// lays it out anew.
		activity.setContentView(new View(activity));
		activity.setContentView(recycler);
		TestSupport.idle();
		assertEquals(5, ((ColumnGridLayoutManager) recycler.getLayoutManager()).getSpanCount());
	}

	@Test
	@Config(qualifiers = "w1200dp-h1800dp-port-mdpi")
	public void portraitKeepsTheRequestedColumns() {
		RecyclerView recycler = layOut();
		assertEquals(1200, recycler.getWidth());
		assertEquals(3, ((ColumnGridLayoutManager) recycler.getLayoutManager()).getSpanCount());
	}
}
