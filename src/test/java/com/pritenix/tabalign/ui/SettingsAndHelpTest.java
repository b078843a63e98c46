package com.pritenix.tabalign.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.pritenix.tabalign.Host;
import com.pritenix.tabalign.R;
import com.pritenix.tabalign.ui.activity.DashboardActivity;
import com.pritenix.tabalign.ui.activity.TabAlignPreferencesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndHelpTest {

	private SharedPreferences preferences;

	@Before
	public void setUp() {
		Host.startSensorService();
		preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static int helpShown(DashboardActivity dashboard) {
		return dashboard.findViewById(R.id.imageHelp).getVisibility();
	}

	@Test
	public void unitsChosenInTheSettingsReachTheShownPage() {
		ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
		dashboard.get().findViewById(R.id.settings).performClick();
		Intent intent = shadowOf(dashboard.get()).getNextStartedActivityForResult().intent;
		dashboard.pause().stop();

		ActivityController<TabAlignPreferencesActivity> settings = Robolectric.buildActivity(TabAlignPreferencesActivity.class, intent).setup();
		ListPreference units = (ListPreference) settings.get().findPreference("UNITS");
		units.setValue("eUNIT_INCH_MILS");
		assertEquals("Units (inch / mils)", units.getSummary().toString());
		assertEquals("1.0", settings.get().findPreference("VERSION").getSummary().toString());
		settings.pause().stop().destroy();

		dashboard.restart().resume();
		assertEquals("inch", ((TextView) dashboard.get().findViewById(R.id.textUnitDim)).getText().toString());
	}

	@Test
	public void helpShowsOnceAndAgainOnlyWhenAskedFor() {
		DashboardActivity first = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		assertEquals(View.VISIBLE, helpShown(first));
		first.findViewById(R.id.imageHelp).performClick();
		assertEquals(View.INVISIBLE, helpShown(first));

		assertEquals(View.INVISIBLE, helpShown(Robolectric.buildActivity(DashboardActivity.class).setup().get()));

		preferences.edit().putBoolean("HELP", true).commit();
		assertEquals(View.VISIBLE, helpShown(Robolectric.buildActivity(DashboardActivity.class).setup().get()));
		assertFalse(preferences.getBoolean("HELP", true));
	}

	@Test
	public void rateEntryIsHiddenOnceRated() {
		ActivityController<TabAlignPreferencesActivity> settings = Robolectric.buildActivity(TabAlignPreferencesActivity.class).setup();
		TabAlignPreferencesActivity activity = settings.get();
		assertNotNull(activity.findPreference("RATE"));
		activity.onPreferenceTreeClick(activity.getPreferenceScreen(), activity.findPreference("RATE"));
		assertEquals("market://details?id=com.pritenix.tabalign", shadowOf(activity).getNextStartedActivity().getData().toString());

		settings.pause().resume();
		assertNull(activity.findPreference("RATE"));
	}
}
