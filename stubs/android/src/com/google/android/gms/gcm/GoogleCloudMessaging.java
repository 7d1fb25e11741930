package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for the retired Google Cloud Messaging client, which no public library repository that
 * this build uses serves. It behaves as on a device without the messaging service: registering
 * fails with SERVICE_NOT_AVAILABLE, the error the real client gives there.
 */
public class GoogleCloudMessaging {

	public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	private GoogleCloudMessaging() {
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
	}
}
