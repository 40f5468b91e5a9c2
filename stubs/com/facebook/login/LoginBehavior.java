// Stand-in for the Facebook SDK's LoginBehavior (stubs/: the stand-in login ignores it).
package com.facebook.login;

public enum LoginBehavior {
	NATIVE_WITH_FALLBACK, WEB_ONLY
}
