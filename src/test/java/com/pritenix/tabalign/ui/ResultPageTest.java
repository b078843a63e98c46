package com.pritenix.tabalign.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritenix.tabalign.Host;
import com.pritenix.tabalign.R;
import com.pritenix.tabalign.ui.activity.DashboardActivity;
import com.pritenix.tabalign.ui.activity.MoveActivity;
import com.pritenix.tabalign.ui.activity.ReportingActivity;
import com.pritenix.tabalign.ui.activity.SoftfootActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ResultPageTest {

	private DashboardActivity activity;
	private ViewPager pager;

	/** Machine 300 / 100 / 200 / 400 mm and the ellipse the sensor gave for it. */
	@Before
	public void setUp() {
		Host.startSensorService();
		Host.measuredMachine();

		activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		pager = activity.findViewById(R.id.pager);
		pager.setCurrentItem(2);
		ShadowLooper.idleMainLooper();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void offsetsAnglesAndTolerancesShowInTheChosenUnit() {
		// horizontal: angle (0.3 + 0.1) / (300 + 200) = 0.8 per 1000, 0.08 mm per 100 mm
		assertEquals("0.08", text(R.id.h_result_gap));
		assertEquals("-0.05", text(R.id.h_result_offset));
		assertEquals("-0.21", text(R.id.h_front_foot));
		assertEquals("-0.53", text(R.id.h_back_foot));
		assertEquals("0.01", text(R.id.v_result_gap));
		assertEquals("-0.06", text(R.id.v_result_offset));
		assertEquals(R.drawable.tol_bad, Host.imageOf((ImageView) activity.findViewById(R.id.tolHorz)));
		assertEquals(R.drawable.tol_acceptable, Host.imageOf((ImageView) activity.findViewById(R.id.tolVert)));

		activity.findViewById(R.id.textUnitRes).performClick();
		assertEquals("mils", text(R.id.textUnitRes));
		assertEquals("8.0", text(R.id.h_result_gap));
		assertEquals("-1.8", text(R.id.h_result_offset));
	}

	@Test
	public void buttonsLeadToMoveSoftFootReportAndMeasure() {
		ShadowActivity shadow = shadowOf(activity);
		activity.findViewById(R.id.navMove).performClick();
		ShadowActivity.IntentForResult move = shadow.getNextStartedActivityForResult();
		assertEquals(MoveActivity.class.getName(), move.intent.getComponent().getClassName());
		assertEquals(22, move.requestCode);

		activity.findViewById(R.id.navSoft).performClick();
		ShadowActivity.IntentForResult soft = shadow.getNextStartedActivityForResult();
		assertEquals(SoftfootActivity.class.getName(), soft.intent.getComponent().getClassName());
		assertEquals(23, soft.requestCode);

		activity.findViewById(R.id.navShare).performClick();
		assertEquals(ReportingActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.navResMeasure).performClick();
		assertEquals(1, pager.getCurrentItem());
	}
}
