/*
 * Stand-in for Firebase's RemoteMessage (see FirebaseMessagingService): a push message with its
 * data map and, for notification messages, its notification part (none for data messages).
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private final Map<String, String> data;

	private RemoteMessage(Map<String, String> data) {
		this.data = Collections.unmodifiableMap(new HashMap<String, String>(data));
	}

	public Map<String, String> getData() {
		return data;
	}

	/** The notification part of the message; a data message, as the app's pushes are, has none. */
	public Notification getNotification() {
		return null;
	}

	public static class Notification {
	}

	/** Builds a data message as Firebase's own Builder does. */
	public static class Builder {
		private final Map<String, String> data = new HashMap<String, String>();

		public Builder(String to) {
		}

		public Builder setData(Map<String, String> data) {
			this.data.clear();
			this.data.putAll(data);
			return this;
		}

		public RemoteMessage build() {
			return new RemoteMessage(data);
		}
	}
}
