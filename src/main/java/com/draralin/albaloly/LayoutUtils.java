/*
 * Two helpers that read the current configuration and display metrics each time they are called.
 */
package com.draralin.albaloly;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * What ColumnGridLayoutManager measures its columns against.
 */
final class LayoutUtils
{
	private LayoutUtils() {
	}

	/** Columns are fitted to the width in landscape only. */
	static boolean shouldAdjustColumns(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** The display's narrower side in pixels: the width the requested span count is meant for. */
	static int getReferenceWidth(Context context) {
		// A 1080 by 1920 display gives 1080 in either orientation.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
