/*
 * Routes both the platform's gesture callbacks and finger-lift events to one listener.
 */
package com.game.drisk.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class CustomGestureDetector extends GestureDetector {
	private InputListener inputListener;

	public CustomGestureDetector(InputListener listener) {
		super(listener);
		this.inputListener = listener;
	}

	/**
	 * The base detector never reports lifts, so callers must invoke this themselves.
	 */
	public boolean onUp(MotionEvent ev) {
		return inputListener.onUp(ev);
	}
}
