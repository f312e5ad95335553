/*
 * Stand-in for Firebase's instance id service, which can't reach Google's servers here: it hands
 * out an id made on this device, one per process, through a completed Task as the real one does.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
	private static FirebaseInstanceId instance;
	private final String id = UUID.randomUUID().toString().replace("-", "");

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) instance = new FirebaseInstanceId();
		return instance;
	}

	public Task<InstanceIdResult> getInstanceId() {
		return Tasks.forResult(new InstanceIdResult() {
			@Override
			public String getId() {
				return id;
			}

			@Override
			public String getToken() {
				return id;
			}
		});
	}
}
