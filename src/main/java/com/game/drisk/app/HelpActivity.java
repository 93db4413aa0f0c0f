/*
 * Shows the help text in a scrolling view padded by 16 dip on each side. super.onCreate runs first
 * so that dip uses the set density.
 */
package com.game.drisk.app;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.game.drisk.R;

public class HelpActivity extends DipActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		int pad = dip(16);
		text.setPadding(pad, pad, pad, pad);
		text.setText(R.string.help_text);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
