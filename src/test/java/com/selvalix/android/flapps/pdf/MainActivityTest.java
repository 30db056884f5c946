/*
 * Robolectric tests that drive MainActivity through its views. start builds a fresh activity and
 * can first register the host component in the shadow package manager, so that the activity finds
 * it installed. assertShown checks that exactly one of two view groups is visible. The tests cover
 * which group shows, the licence dialog, the store chooser with its fallback alert, and the launch
 * of the host app.
 */
package com.selvalix.android.flapps.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Host activity that the tests install and then expect MainActivity to launch.
	 */
	private static final ComponentName HOST = new ComponentName("com.selvalix.android.flappsfull", "com.selvalix.android.flapps.activities.ActivityMain");

	private static MainActivity start(boolean hostInstalled) {
		// Registration must come before setup, since the views are checked as soon as setup
		// returns.
		if (hostInstalled) {
			ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
			pm.addActivityIfNotPresent(HOST);
			// The ACTION_MAIN filter lets intents for the main action resolve to the host
			// component.
			pm.addIntentFilterForActivity(HOST, new IntentFilter(Intent.ACTION_MAIN));
		}
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void assertShown(MainActivity activity, boolean download) {
		for (int id : new int[] { R.id.button_download_full, R.id.button_download_free, R.id.text_download, R.id.button_open, R.id.text_open }) {
			// Three views form the download group and two form the open group; for example,
			// button_open with download true gives downloadView false, so GONE is expected.
			boolean downloadView = id != R.id.button_open && id != R.id.text_open;
			assertEquals(downloadView == download ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
		}
	}

	@Test
	public void offersDownloadOrOpenByHostApp() {
		assertShown(start(false), true);
		// Order matters: the registration is not undone within a test, so the activity without the
		// host must be started first.
		assertShown(start(true), false);
	}

	@Test
	public void showsLicenceUntilOk() {
		start(false).findViewById(R.id.button_copyright).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Copyright", shadowOf(dialog).getTitle());
		// Idling the main looper runs whatever the click posted, so the dismissal has taken effect
		// before isShowing is read.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}

	private static void assertStore(int button, String market) {
		MainActivity activity = start(false);
		activity.findViewById(button).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the market intent as EXTRA_INTENT, so the store URI is read from
		// there.
		assertEquals(market, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());

		// With checkActivities on, startActivity throws ActivityNotFoundException when nothing
		// resolves the intent, so the second click must reach the error alert.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity.findViewById(button).performClick();
		assertEquals("Cannot open store!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void opensStoreForFullVersion() {
		assertStore(R.id.button_download_full, "market://details?id=com.selvalix.android.flappsfull");
	}

	@Test
	public void opensStoreForFreeVersion() {
		assertStore(R.id.button_download_free, "market://details?id=com.selvalix.android.flapps");
	}

	@Test
	public void opensHostAppAndFinishes() {
		MainActivity activity = start(true);
		activity.findViewById(R.id.button_open).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(HOST, started.getComponent());
		// An exact comparison, so any extra flag fails the test.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, started.getFlags());
		assertTrue(activity.isFinishing());
	}
}
