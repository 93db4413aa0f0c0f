/*
 * Chat connection whose input and output streams come from the given notify-messages loader, which
 * it keeps so both getters can delegate to it.
 */
package com.game.drisk.multi;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class ConnectionNotifyMessages extends ConnectionChat {
	private LoaderNotifyMessages loader;

	public ConnectionNotifyMessages(String server, int port, LoaderNotifyMessages loader) {
		super(server, port, loader);

		this.loader = loader;
	}

	/**
	 * Returns whatever stream the loader holds when called.
	 */
	public DataInputStream getDIS() {
		return loader.getDIS();
	}

	public DataOutputStream getDOS() {
		return loader.getDOS();
	}
}
