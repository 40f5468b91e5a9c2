/*
 * Owns at most one WebSocket client at a time and forwards its events to a CommunicatorListener.
 * connect builds a URI from parts, closes any existing client and starts a new one; sendMessage
 * only sends while the connection is open. Closing a client marks it inactive so its late open,
 * message and error callbacks are dropped, while server-side closes are reported to the listener
 * as JSON error strings.
 */
package com.briberia.mobile;

import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class WSCommunicator {
	private WebSocketClient client = null;
	private URI uri;
	private final CommunicatorListener listener;

	private class WSClient extends WebSocketClient {
		/**
		 * Volatile because close may run on a caller thread while callbacks arrive on the socket's
		 * thread.
		 */
		private volatile boolean active = true;

		public WSClient(URI pUri) {
			super(pUri);
		}

		@Override
		public void close() {
			active = false;
			super.close();
		}

		@Override
		public void onOpen(ServerHandshake handshakedata) {
			if (!active) return;
			listener.onOpen();
		}

		@Override
		public void onMessage(String message) {
			if (!active) return;
			listener.onMessage(message);
		}

		@Override
		public void onMessage(ByteBuffer bytes) {
			Log.d("briberia", "byte message in web socket");
		}

		/**
		 * A close is reported through onError, so the listener learns of it as an error unless the
		 * client was closed deliberately first.
		 */
		@Override
		public void onClose(int code, String reason, boolean remote) {
			Log.d("briberia", "socket closed");
			onError(new Exception(reason));
		}

		@Override
		public void onError(Exception ex) {
			if (!active) return; // callbacks are ignored once the client was closed on purpose
			Log.d("briberia", "error: " + ex);
			// Fallback text sent to the listener if building the JSON object fails.
			String errorLog = "{\"error\": \"unknown\"}";
			try {
				JSONObject errorJson = new JSONObject();
				errorJson.put("error", ex.getMessage());
				errorLog = errorJson.toString();
			} catch (JSONException ex2) {
				Log.d("briberia", "Error making json object", ex2);
			}

			listener.onError(errorLog);
		}
	}

	public WSCommunicator(CommunicatorListener listener) {
		this.listener = listener;
	}

	public boolean sendMessage(String message) {
		if (isConnected()) {
			client.send(message);
			return true;
		} else {
			Log.d("briberia", "ignoring message because not connected");
		}

		return false;
	}

	public void disconnect() {
		if (client != null) {
			client.close();
		}
	}

	/**
	 * Any previous client is closed first, so its callbacks stop reaching the listener before the
	 * new one starts.
	 */
	public void connect(String protocol, String server, String port, String path) {
		if (client != null) {
			client.close();
		}

		try {
			uri = new URI(protocol + "://" + server + ":" + port + "/" + path);
		} catch (URISyntaxException ex) {
			listener.onError("{\"error\": \"Bad uri\"}");
			return;
		}

		client = new WSClient(uri);
		Log.d("briberia", "Connecting to " + uri);
		client.connect();
	}

	/**
	 * True only when a client exists and its underlying connection reports open.
	 */
	public boolean isConnected() {
		return client != null && client.getConnection().isOpen();
	}
}
