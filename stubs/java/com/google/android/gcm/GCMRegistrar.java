// Stand-in for the Google Cloud Messaging client library: GCMRegistrar hands out registration ids
// and keeps a JVM-wide push queue that a stub server fills with send() and a test drains with
// deliver(). Ids and pushes go to the app's GCMIntentService through startService, as the
// platform would deliver them.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private static final String PREFS = "gcm_standin";
	private static final String KEY_REG_ID = "registration_id";

	/** Pushes waiting for delivery, keyed by registration id. Guarded by itself. */
	private static final Map<String, List<String>> QUEUE = new HashMap<String, List<String>>();

	private GCMRegistrar() {
	}

	/** No device check in the stand-in. */
	public static void checkDevice(Context context) {
	}

	/** No manifest check in the stand-in. */
	public static void checkManifest(Context context) {
	}

	/** The stored registration id, or "" if the device is not registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	/** Hands out a new registration id, stores it and delivers it to GCMIntentService. */
	public static void register(Context context, String... senderIds) {
		String regId = "reg-" + UUID.randomUUID();
		prefs(context).edit().putString(KEY_REG_ID, regId).commit();
		context.startService(serviceIntent(context, ACTION_REGISTRATION)
				.putExtra("registration_id", regId));
	}

	/** Clears the stored id and tells GCMIntentService the device is unregistered. */
	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		prefs(context).edit().remove(KEY_REG_ID).commit();
		context.startService(serviceIntent(context, ACTION_REGISTRATION)
				.putExtra("unregistered", regId));
	}

	/** Queues a push for the device holding registrationId (called by the stub server). */
	public static void send(String registrationId, String message) {
		synchronized (QUEUE) {
			List<String> messages = QUEUE.get(registrationId);
			if (messages == null) {
				messages = new ArrayList<String>();
				QUEUE.put(registrationId, messages);
			}
			messages.add(message);
		}
	}

	/**
	 * Delivers every push queued for this device's stored registration id to GCMIntentService,
	 * in the order sent, and returns how many were delivered.
	 */
	public static int deliver(Context context) {
		String regId = getRegistrationId(context);
		if (regId.length() == 0) {
			return 0;
		}
		List<String> messages;
		synchronized (QUEUE) {
			messages = QUEUE.remove(regId);
		}
		if (messages == null) {
			return 0;
		}
		for (String message : messages) {
			context.startService(serviceIntent(context, ACTION_RECEIVE).putExtra("message", message));
		}
		return messages.size();
	}

	static Intent serviceIntent(Context context, String action) {
		return new Intent(action).setClassName(context, context.getPackageName() + ".GCMIntentService");
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
