package com.belvolio.stub;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric host configuration: the LocalActivityManager asks whether a tab's Intent is
 * for the SDK sandbox, which the host lacks; it never is.
 */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class SdkSandboxShadow {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
