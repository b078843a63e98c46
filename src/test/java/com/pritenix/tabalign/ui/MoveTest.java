package com.pritenix.tabalign.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.pritenix.comm.service.transport.ServiceEvent;
import com.pritenix.stub.SensorDevice;
import com.pritenix.tabalign.Host;
import com.pritenix.tabalign.R;
import com.pritenix.tabalign.storage.AlignmentData;
import com.pritenix.tabalign.storage.ConnectionSetupStore;
import com.pritenix.tabalign.ui.activity.MoveActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class MoveTest {

	private final SensorDevice device = new SensorDevice();
	private ServerSocket server;
	private AlignmentData data;
	private MoveActivity move;
	private ViewPager pager;

	/** A measured machine, from whose result page the user taps Move. */
	@Before
	public void setUp() throws Exception {
		Host.startSensorService();
		server = device.listen(9123);
		new ConnectionSetupStore(RuntimeEnvironment.getApplication()).save(new ServiceEvent("NET", "localhost", "Sensor", false, 0));
		data = Host.measuredMachine();
		Intent intent = Host.tapOnResultPage(R.id.navMove);
		device.offsetX = 0.2f;
		device.offsetY = 0.1f;
		device.angle = 45;
		move = Robolectric.buildActivity(MoveActivity.class, intent).setup().get();
		pager = move.findViewById(R.id.pagerMove);
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	private String text(int id) {
		return ((TextView) move.findViewById(id)).getText().toString();
	}

	@Test
	public void adjustmentIsComputedFromTwoReadingsAtTheReferenceAngle() throws Exception {
		Host.waitFor("move page", () -> pager.getCurrentItem() == 1);
		Host.waitFor("adjust points", () -> data.hasAdjustPoints());
		assertEquals(45f, data.getRefAngle(), 0);
		assertEquals("0.08", text(R.id.h_result_gap));

		// the machine was moved: the spot is 0.3 mm further right and 0.2 mm higher
		device.offsetX = 0.5f;
		device.offsetY = 0.3f;
		move.findViewById(R.id.navMoveMeasure).performClick();
		Host.waitFor("setup page", () -> pager.getCurrentItem() == 0);
		Host.waitFor("move page again", () -> pager.getCurrentItem() == 1);
		// angle 0.8 + 1000 atan(0.3 / (cos 45 * 500)) = 1.65 per 1000, 0.16 mm per 100 mm
		Host.waitFor("adjusted angle", () -> text(R.id.h_result_gap).equals("0.16"));
		assertEquals("-0.16", text(R.id.h_result_offset));

		move.findViewById(R.id.navOK).performClick();
		assertTrue(move.isFinishing());
		assertFalse(data.hasAdjustPoints());
	}

	@Test
	public void readingAwayFromTheReferenceAngleGoesBackToSetup() throws Exception {
		device.angle = 10;
		pager.setCurrentItem(1);
		Host.waitFor("setup page", () -> pager.getCurrentItem() == 0);
		assertEquals(AlignmentData.MeasureMode.eMEAS_SETUP_MOVE, data.getMode());
	}
}
