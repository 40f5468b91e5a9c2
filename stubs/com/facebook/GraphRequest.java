// Stand-in for the Facebook SDK's GraphRequest (stubs/: no Graph API servers; answers come from an in-memory graph).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	// The in-memory graph: only tests fill it.
	private static final Map<String, JSONObject> GRAPH = new ConcurrentHashMap<>();
	private static volatile Bundle lastParameters;

	final AccessToken accessToken;
	private final String graphPath;
	private Bundle parameters;
	private final HttpMethod httpMethod;
	private Callback callback;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	// Test hook: the graph answers graphPath (any method) with response; a null response removes the path.
	public static void putTestGraphResponse(String graphPath, JSONObject response) {
		if (response == null) {
			GRAPH.remove(normalize(graphPath));
		} else {
			GRAPH.put(normalize(graphPath), response);
		}
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, "me", null, HttpMethod.GET,
				response -> callback.onCompleted(response.getJSONObject(), response));
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	// Test hook: the parameters of the request executed last.
	public static Bundle getLastTestParameters() {
		return lastParameters;
	}

	// The answer is made and delivered on the main looper; parameters are only kept for the test hook.
	public void executeAsync() {
		lastParameters = parameters;
		new Handler(Looper.getMainLooper()).post(() -> {
			GraphResponse response = answer();
			if (callback != null) {
				callback.onCompleted(response);
			}
		});
	}

	private GraphResponse answer() {
		if (accessToken == null || accessToken.isExpired() || accessToken != AccessToken.getCurrentAccessToken()) {
			return new GraphResponse(this, null, new FacebookRequestError(190, 0, "OAuthException", "Invalid OAuth access token."));
		}
		String path = normalize(graphPath);
		JSONObject json = GRAPH.get(path);
		Profile profile = Profile.getCurrentProfile();
		if (json == null && "me".equals(path) && profile != null) {
			json = new JSONObject();
			try {
				json.put("id", profile.getId());
				json.put("first_name", profile.getFirstName());
				json.put("middle_name", profile.getMiddleName());
				json.put("last_name", profile.getLastName());
				json.put("name", profile.getName());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		if (json == null) {
			return new GraphResponse(this, null, new FacebookRequestError(803, 0, "OAuthException",
					"(#803) Unknown graph path: " + graphPath));
		}
		return new GraphResponse(this, json, null);
	}

	private static String normalize(String path) {
		return path == null ? "" : path.startsWith("/") ? path.substring(1) : path;
	}
}
