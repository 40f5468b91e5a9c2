package com.briberia.mobile;

/**
 * Kinds of push notification, sent by name in the "droid_not_type" data field.
 */
public enum NotificationType {
	GAME_REQUEST,
	GIFT_GOLD,
	INFO
}
