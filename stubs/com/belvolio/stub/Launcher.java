package com.belvolio.stub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start. Robolectric stands in for the device: this starts the wallet server stand-in,
 * boots the manifest's launcher activity and prints what its screen shows.
 */
public class Launcher {

	public static void main(String[] args) throws Exception {
		WalletServer server = WalletServer.start();
		Result result = JUnitCore.runClasses(Screen.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Screen {

		@Test
		public void show() throws Exception {
			Context app = RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, launch).setup().get();
			System.out.println(type.getSimpleName() + " shows:");
			print(activity.getWindow().getDecorView());
		}

		private static void print(View view) {
			if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
				TextView text = (TextView) view;
				System.out.println("  " + text.getClass().getSimpleName() + ": " + text.getText()
						+ (text.getHint() == null ? "" : " (" + text.getHint() + ")"));
			}
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
