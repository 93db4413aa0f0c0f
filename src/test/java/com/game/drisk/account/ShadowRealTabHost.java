package com.game.drisk.account;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import android.widget.TabHost;

/**
 * Runs the framework's own TabHost. Robolectric's ShadowTabHost returns no TabWidget when the host's
 * context is not an Activity (the login dialog inflates it in a ContextThemeWrapper) and adds no tab
 * indicators, which a device does.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
	/**
	 * With no methods here either, the framework's own TabSpec code runs, matching the host.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
