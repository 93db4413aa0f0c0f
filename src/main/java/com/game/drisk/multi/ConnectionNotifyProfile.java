/*
 * Profile connection that passes its request to the parent but takes its input and output streams
 * from the given friends-notify loader, kept for delegation.
 */
package com.game.drisk.multi;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class ConnectionNotifyProfile extends ConnectionProfile {
	private LoaderNotifyFriends loader;

	public ConnectionNotifyProfile(String server, int port, LoaderNotifyFriends loader, ProfileRequest request) {
		super(server, port, loader, request);

		this.loader = loader;
	}

	public DataInputStream getDIS() {
		return loader.getDIS();
	}

	public DataOutputStream getDOS() {
		return loader.getDOS();
	}
}
