package com.game.drisk.multi;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

/**
 * Cursor adapter whose rows are not list items: they act through their own clickable views
 */
public class CursorAdapterEnabled extends SimpleCursorAdapter {

	public CursorAdapterEnabled(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}
}
