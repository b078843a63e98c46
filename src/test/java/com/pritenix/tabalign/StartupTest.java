package com.pritenix.tabalign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.pritenix.tabalign.ui.activity.DashboardActivity;
import com.pritenix.tabalign.ui.activity.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Test
	public void appStartsOnItsStartScreen() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.pritenix.tabalign");
		StartupActivity activity = Robolectric.buildActivity(StartupActivity.class, launcher).setup().get();
		assertNotNull(activity.findViewById(R.id.buttonNew));
		assertNotNull(activity.findViewById(R.id.buttonResume));
		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
	}
}
