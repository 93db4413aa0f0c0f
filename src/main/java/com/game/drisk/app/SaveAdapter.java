package com.game.drisk.app;

import android.content.Context;
import android.widget.ArrayAdapter;

// row layout root is a TextView showing SaveGameItem.toString()
public class SaveAdapter extends ArrayAdapter<SaveGameItem> {
	public SaveAdapter(Context context, int layoutRes, SaveGameItem[] items) {
		super(context, layoutRes, items);
	}
}
