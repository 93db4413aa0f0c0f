/*
 * A text view, inflatable from XML through its attribute constructor, that starts with the app's
 * shared typeface.
 */
package com.game.drisk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.game.drisk.app.Drisk;

public class FontView extends TextView {
	public FontView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setTypeface(Drisk.FONT);
	}
}
