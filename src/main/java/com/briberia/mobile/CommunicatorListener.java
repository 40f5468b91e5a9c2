/*
 * Receives the open, text-message and error events that WSCommunicator forwards from its socket.
 */
package com.briberia.mobile;

public interface CommunicatorListener {
	void onOpen();
	void onMessage(String message);
	void onError(String error);
}
