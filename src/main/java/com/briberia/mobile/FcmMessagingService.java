/*
 * Turns incoming Firebase data messages into system notifications and stores refreshed push tokens
 * through Prefs. The message's data map drives everything: the "droid_not_type" key picks a
 * NotificationType, which decides the title and body text, the channel id and, on Android O and
 * later, the channel's name, description and importance. Optional keys set the sound, through
 * Sounds.getSoundResource, and the colour, ongoing flag, alert-once flag, content info and
 * subtext. Tapping the notification opens MainActivity with every data entry copied into a bundle
 * extra.
 */
package com.briberia.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.briberia.zsiros.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmMessagingService extends FirebaseMessagingService {
	/**
	 * Every notification is posted with this one id, so a new message replaces the previous one
	 * instead of stacking.
	 */
	private static final int MESSAGE_NOTIFICATION_ID = 3121982;
	private static final String CHANEL_REQUESTS_ID = "REQUESTS";
	private static final String CHANEL_GIFTS_ID = "GIFTS";
	private static final String CHANEL_INFO_ID = "INFO";

	@Override
	public void onMessageReceived(RemoteMessage message) {
		// Any failure while building the notification is logged here, including an unknown
		// "droid_not_type" name, so one bad message does not escape the callback.
		try {
			createNotification(message);
		} catch (Exception e) {
			Log.d("briberia", "Exception in generating notification", e);
		}
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		Prefs prefs = Prefs.getInstance(getApplicationContext());
		prefs.updateFCMRegistrationToken(token);
	}

	/**
	 * Returns the parsed value only when the key exists and parses as an int; a missing key or
	 * text such as "red" yields defaultValue, with the bad text logged.
	 */
	private static int getIntFromMap(Map<String, String> data, String fieldName, int defaultValue) {
		if (data.containsKey(fieldName)) {
			try {
				return Integer.parseInt(data.get(fieldName));
			} catch (NumberFormatException ex) {
				Log.d("briberia", "Bad format for int field " + fieldName + ": " + data.get(fieldName), ex);
			}
		}

		return defaultValue;
	}

	private static String getStringFromMap(Map<String, String> data, String fieldName, String defaultValue) {
		if (data.containsKey(fieldName)) {
			return data.get(fieldName);
		}

		return defaultValue;
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case and false for any other
	 * present value, so defaultValue is used only when the key is absent.
	 */
	private static boolean getBooleanFromMap(Map<String, String> data, String fieldName, boolean defaultValue) {
		if (data.containsKey(fieldName)) {
			try {
				return Boolean.parseBoolean(data.get(fieldName));
			} catch (NumberFormatException ex) {
				Log.d("briberia", "Bad format for boolean field " + fieldName + ": " + data.get(fieldName), ex);
			}
		}

		return defaultValue;
	}

	/**
	 * Below Android O the builder gets a null channel id; from O on, GAME_REQUEST maps to
	 * REQUESTS, GIFT_GOLD to GIFTS and every other type to INFO.
	 */
	private String getChannelId(NotificationType notType) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return null;
		}

		switch (notType) {
			case GAME_REQUEST:
				return CHANEL_REQUESTS_ID;
			case GIFT_GOLD:
				return CHANEL_GIFTS_ID;
			default:
				return CHANEL_INFO_ID;
		}
	}

	/**
	 * Builds the channel matching getChannelId's mapping, with localized name and description;
	 * only game requests get high importance, the rest default.
	 */
	private NotificationChannel getNotificationChannel(NotificationType notType) {
		String name;
		String description;
		int importance;
		String channelId;

		switch (notType) {
			case GIFT_GOLD:
				name = getString(R.string.not_channel_gifts_name);
				description = getString(R.string.not_channel_gifts_description);
				importance = NotificationManager.IMPORTANCE_DEFAULT;
				channelId = CHANEL_GIFTS_ID;
				break;
			case GAME_REQUEST:
				name = getString(R.string.not_channel_requests_name);
				description = getString(R.string.not_channel_requests_description);
				importance = NotificationManager.IMPORTANCE_HIGH;
				channelId = CHANEL_REQUESTS_ID;
				break;
			default:
				name = getString(R.string.not_channel_info_name);
				description = getString(R.string.not_channel_info_description);
				importance = NotificationManager.IMPORTANCE_DEFAULT;
				channelId = CHANEL_INFO_ID;
				break;
		}

		NotificationChannel channel = ApiCompatHelper.createChannel(channelId, name, importance);
		channel.setDescription(description);

		return channel;
	}

	private void createNotification(RemoteMessage message) {

		if (message == null) {
			Log.d("Briberia", "Received empty fcm message!");
			return;
		}

		Map<String, String> data = message.getData();
		// NotificationType.valueOf needs the exact enum name and throws on anything else; a
		// missing key falls back to INFO.
		NotificationType notType = NotificationType.valueOf(getStringFromMap(data, "droid_not_type",
				NotificationType.INFO.toString()));
		String title = data.get("droid_not_title");
		String body = data.get("droid_not_message");

		// Types other than game request and gold gift keep the raw "droid_not_title" and
		// "droid_not_message" values, which may be null.
		switch (notType) {
			case GAME_REQUEST:
				if (data.containsKey("droid_not_player_name")) {
					title = getStringFromMap(data, "droid_not_player_name", title);
					body = getString(R.string.not_game_request_message);
				}
				break;
			case GIFT_GOLD:
				if (data.containsKey("droid_not_amount")) {
					// The localized title's "%1" placeholder is replaced by the amount text, so an
					// amount of "500" appears verbatim in the title.
					title = getString(R.string.not_gift_gold_title).replace("%1", data.get("droid_not_amount"));
					body = getString(R.string.not_gift_gold_message);
				}
				break;
		}

		Intent resultIntent = new Intent(this, MainActivity.class);
		Bundle bundle = new Bundle();
		// Copies the whole data map so the activity can read the same keys the message carried.
		for (Map.Entry<String, String> entry : data.entrySet()) {
			bundle.putString(entry.getKey(), entry.getValue());
		}
		resultIntent.putExtra("android_notification_bundle", bundle);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		// Request code 0 is shared by every notification, and FLAG_UPDATE_CURRENT lets the newest
		// extras overwrite the pending intent of an earlier one.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
				0,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
		);

		Context ctx = getBaseContext();
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx,
				getChannelId(notType))
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(title)
				.setContentText(body)
				.setAutoCancel(true)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setLocalOnly(true)
				.setDefaults(Notification.DEFAULT_VIBRATE)
				.setContentIntent(resultPendingIntent);

		if (data.containsKey("droid_not_content_info")) {
			notificationBuilder.setContentInfo(data.get("droid_not_content_info"));
		}

		// -1 marks "no sound chosen"; Sounds.getSoundResource also returns -1 for ids it does not
		// map.
		int soundResource = -1;
		if (data.containsKey("droid_not_sound_id")) {
			soundResource = Sounds.getSoundResource(getIntFromMap(data, "droid_not_sound_id", -1));
		}
		// unknown or missing sound id falls back to the challenge sound
		if (soundResource < 0) {
			soundResource = R.raw.challenge_received;
		}
		String soundFileName = "android.resource://" + ctx.getPackageName() + "/" + soundResource;
		Uri sound = Uri.parse(soundFileName);

		notificationBuilder.setSound(sound);
		notificationBuilder.setLights(Color.RED, 750, 1500);

		// The accent colour comes from "droid_not_color" as a decimal int; absent or unparsable
		// values give red.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			notificationBuilder.setColor(getIntFromMap(data, "droid_not_color", Color.RED));
		}

		if (data.containsKey("droid_not_ongoing")) {
			notificationBuilder.setOngoing(getBooleanFromMap(data, "droid_not_ongoing", false));
		}

		if (data.containsKey("droid_not_only_alert_once")) {
			notificationBuilder.setOnlyAlertOnce(getBooleanFromMap(data, "droid_not_only_alert_once", false));
		}

		if (data.containsKey("droid_not_subtext")) {
			notificationBuilder.setSubText(data.get("droid_not_subtext"));
		}


		NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		// On O and later the channel's own sound and light colour are what the system uses;
		// recreating an existing channel id updates its name and description but keeps its earlier
		// sound and light settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = getNotificationChannel(notType);
			channel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
			channel.setLightColor(getIntFromMap(data, "droid_not_color", Color.RED));
			notificationManager.createNotificationChannel(channel);
		}

		notificationManager.notify(MESSAGE_NOTIFICATION_ID, notificationBuilder.build());
	}
}
