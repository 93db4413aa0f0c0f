package com.game.drisk;

/**
 * Permission names declared in the manifest.
 */
public final class Manifest {
	/**
	 * Permission strings.
	 */
	public static final class permission {
		/**
		 * Permission for C2DM messages.
		 */
		public static final String C2D_MESSAGE = "com.game.drisk.permission.C2D_MESSAGE";
	}
}
