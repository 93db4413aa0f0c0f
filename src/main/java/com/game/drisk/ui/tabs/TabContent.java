/*
 * Abstract tab base: subclasses must fill a FrameLayout, react to loading finished, and handle
 * refresh, select and button view clicks.
 */
package com.game.drisk.ui.tabs;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

public abstract class TabContent {
	public abstract void fillView(FrameLayout frame);
	
	public abstract void doneLoading();
	
	public abstract void launchRefresh(View view);
	
	public abstract void launchSelect(View view);
	
	public abstract void launchButton(View view);
	
	/**
	 * Returns false unless a subclass overrides it.
	 */
	public boolean backKey() {
		return false;
	}
	
	/**
	 * The lifecycle and state hooks below do nothing, so subclasses override only those they need.
	 */
	public void onResume() {
		
	}
	
	public void onPause() {
		
	}
	
	public void onSaveInstanceState(Bundle outState) {
	    
	}
	
	public void onRestore(Bundle inState) {
	    
	}
}
