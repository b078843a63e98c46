package com.pritenix.tabalign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.pritenix.tabalign.storage.AlignmentData;
import com.pritenix.tabalign.ui.activity.DashboardActivity;
import com.pritenix.tabalign.ui.activity.StartupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	private StartupActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.startSensorService();
		Host.freshStart();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.pritenix.tabalign");
		activity = Robolectric.buildActivity(StartupActivity.class, launcher).setup().get();
	}

	private static void assertStarted(Intent intent) {
		assertEquals(DashboardActivity.class.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void appStartsOnItsStartScreenAndGoesOnToTheDashboard() {
		assertNotNull(activity.findViewById(R.id.buttonNew));
		assertNotNull(activity.findViewById(R.id.buttonResume));
		assertStarted(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void resumeKeepsTheDataWhileNewStartsAfreshAfterYes() {
		shadowOf(activity).getNextStartedActivity();
		AlignmentData data = Host.measuredMachine();
		activity.findViewById(R.id.buttonResume).performClick();
		assertStarted(shadowOf(activity).getNextStartedActivity());
		assertEquals(300f, TabAlign.getInstance().loadOrDefault(activity, null).getDiameter(), 0);

		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("LOGO", "content://logo").commit();
		activity.findViewById(R.id.buttonNew).performClick();
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertStarted(shadowOf(activity).getNextStartedActivity());
		AlignmentData fresh = TabAlign.getInstance().loadOrDefault(activity, null);
		assertTrue(fresh != data && Float.isNaN(fresh.getDiameter()));
		assertEquals("content://logo", fresh.getInfo().labelA);
	}
}
