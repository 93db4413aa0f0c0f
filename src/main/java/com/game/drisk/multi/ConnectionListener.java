/*
 * Callback for a connection's outcome: an action code, error code or exception, and a response.
 */
package com.game.drisk.multi;

public interface ConnectionListener {
	public void onSuccess(int action);

	public void onFail(int error);

	public void onFail(Exception e);

	public void setResponse(Object response);
}
