// Stand-in for the Facebook SDK's GraphResponse (stubs/: the Graph API servers are not here).
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphResponse {
	public enum PagingDirection { NEXT }

	private final GraphRequest request;
	private final JSONObject jsonObject;
	private final FacebookRequestError error;

	GraphResponse(GraphRequest request, JSONObject jsonObject, FacebookRequestError error) {
		this.request = request;
		this.jsonObject = jsonObject;
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}

	public JSONObject getJSONObject() {
		return jsonObject;
	}

	// The stand-in graph answers objects only.
	public JSONArray getJSONArray() {
		return null;
	}

	// A request for the graph path in paging.next (same token; the caller sets the callback), or null.
	public GraphRequest getRequestForPagedResults(PagingDirection direction) {
		JSONObject paging = jsonObject != null ? jsonObject.optJSONObject("paging") : null;
		String next = paging != null ? paging.optString("next", null) : null;
		return next != null ? new GraphRequest(request.accessToken, next, null, HttpMethod.GET, null) : null;
	}
}
