// Stand-in for the Facebook SDK's HttpMethod (stubs/: the real SDK is not here).
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}
