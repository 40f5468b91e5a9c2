/*
 * String constants naming login methods, plus the key under which a login type is stored.
 */
package com.briberia.mobile;

public interface LoginType {
	String FACEBOOK = "facebook";
	String GOOGLE = "google";
	String PLAIN = "plain";
	String NONE = "none";
	String UNKNOWN = "unknown";
	String SETTING_NAME = "loginType";
}
