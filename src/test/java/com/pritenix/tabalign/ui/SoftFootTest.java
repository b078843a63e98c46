package com.pritenix.tabalign.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritenix.comm.service.transport.ServiceEvent;
import com.pritenix.stub.SensorDevice;
import com.pritenix.tabalign.Host;
import com.pritenix.tabalign.R;
import com.pritenix.tabalign.storage.AlignmentData;
import com.pritenix.tabalign.storage.ConnectionSetupStore;
import com.pritenix.tabalign.ui.activity.SoftfootActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class SoftFootTest {

	private final SensorDevice device = new SensorDevice();
	private ServerSocket server;
	private AlignmentData data;
	private SoftfootActivity soft;
	private ViewPager pager;

	/** A measured machine, from whose result page the user taps Soft foot; the sensor sits at 45 degrees. */
	@Before
	public void setUp() throws Exception {
		Host.startSensorService();
		server = device.listen(9123);
		new ConnectionSetupStore(RuntimeEnvironment.getApplication()).save(new ServiceEvent("NET", "localhost", "Sensor", false, 0));
		data = Host.measuredMachine();
		Intent intent = Host.tapOnResultPage(R.id.navSoft);
		device.offsetX = 0.2f;
		device.angle = 45;
		soft = Robolectric.buildActivity(SoftfootActivity.class, intent).setup().get();
		pager = soft.findViewById(R.id.pagerSoft);
		Host.waitFor("soft foot page", () -> pager.getCurrentItem() == 1);
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	@Test
	public void tappedFeetRecordTheirRunoutAndTheToleranceShows() throws Exception {
		int[] labels = { R.id.labelLeftBack, R.id.labelRightBack, R.id.labelLeftFront, R.id.labelRightFront };
		// the spot moves while each bolt is loosened: 2 x 0.03 / sin 45 / 500 x 400 = 0.068 mm
		float[] moves = { 0.02f, 0.01f, 0.03f, 0f };
		String[] runouts = { "0.05", "0.02", "0.07", "0.00" };
		for (int foot = 0; foot < 4; foot++) {
			TextView label = soft.findViewById(labels[foot]);
			Thread.sleep(900);
			Host.waitFor("reading", () -> true);
			label.performClick();
			device.offsetX += moves[foot];
			String runout = runouts[foot];
			Host.waitFor("runout of foot " + foot, () -> label.getText().toString().equals(runout));
			assertEquals(View.VISIBLE, soft.findViewById(R.id.wrenchOverlay).getVisibility());
			label.performClick();
		}
		ImageView tolerance = soft.findViewById(R.id.softTolerance);
		assertEquals(View.VISIBLE, tolerance.getVisibility());
		assertEquals(R.drawable.tol_bad, Host.imageOf(tolerance));
	}

	@Test
	public void leavingTheReferenceAngleGoesBackToSetup() throws Exception {
		device.angle = 60;
		Host.waitFor("setup page", () -> pager.getCurrentItem() == 0);
		assertEquals(AlignmentData.MeasureMode.eMEAS_SETUP_SOFT, data.getMode());
	}
}
