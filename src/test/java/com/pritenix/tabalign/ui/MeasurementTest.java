package com.pritenix.tabalign.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pritenix.comm.service.transport.ServiceEvent;
import com.pritenix.stub.SensorBluetoothSocket;
import com.pritenix.stub.SensorDevice;
import com.pritenix.tabalign.Host;
import com.pritenix.tabalign.R;
import com.pritenix.tabalign.TabAlign;
import com.pritenix.tabalign.storage.AlignmentData;
import com.pritenix.tabalign.storage.ConnectionSetupStore;
import com.pritenix.tabalign.ui.activity.DashboardActivity;
import com.pritenix.ui.activity.BluetoothActivity;
import com.pritenix.ui.bluetooth.BluetoothDeviceItem;
import com.pritenix.ui.widget.AppProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorBluetoothSocket.class)
public class MeasurementTest {

	private final SensorDevice device = new SensorDevice();
	private ServerSocket server;
	private ActivityController<DashboardActivity> dashboard;

	@Before
	public void setUp() throws Exception {
		Host.startSensorService();
		server = device.listen(9123);
		SensorBluetoothSocket.device = device;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		new ConnectionSetupStore(RuntimeEnvironment.getApplication()).save(new ServiceEvent("NET", "localhost", "Sensor", false, 0));
		AlignmentData data = TabAlign.getInstance().loadOrDefault(RuntimeEnvironment.getApplication(), null);
		data.setDiameter(300);
		data.setLength(100);
		data.setOffsetX(200);
		data.setOffsetY(400);
	}

	@After
	public void tearDown() throws Exception {
		dashboard.pause().stop().destroy();
		server.close();
	}

	private static void useSetup(ServiceEvent setup) {
		new ConnectionSetupStore(RuntimeEnvironment.getApplication()).save(setup);
	}

	private DashboardActivity openSensorPage() throws Exception {
		dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
		DashboardActivity activity = dashboard.get();
		activity.findViewById(R.id.navDimMeasure).performClick();
		ViewPager pager = activity.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		return activity;
	}

	private DashboardActivity measureMode() throws Exception {
		DashboardActivity activity = openSensorPage();
		View measureImage = activity.findViewById(R.id.measureImage);
		Host.waitFor("measure mode", () -> measureImage.isShown());
		ImageView takePoint = activity.findViewById(R.id.navTakePoint);
		Host.waitFor("cleared", () -> Host.imageOf(takePoint) == R.drawable.nav_measure_3);
		return activity;
	}

	private void takePoint(DashboardActivity activity, float angle) throws Exception {
		device.angle = angle;
		Thread.sleep(200);
		Host.waitFor("sample", () -> true);
		activity.findViewById(R.id.navTakePoint).performClick();
		Thread.sleep(200);
		Host.waitFor("answer", () -> true);
	}

	@Test
	public void statusOfTheStoredSensorReachesTheSensorPage() throws Exception {
		device.offsetX = 2;
		DashboardActivity activity = openSensorPage();
		View arrow = activity.findViewById(R.id.prismLeftRight);
		Host.waitFor("left arrow", () -> arrow.getVisibility() == View.VISIBLE);
	}

	@Test
	public void wholeMeasurementEndsOnTheResultPage() throws Exception {
		device.offsetX = 0.3f;
		DashboardActivity activity = measureMode();
		AlignmentData data = TabAlign.getInstance().loadOrDefault(activity, null);
		assertEquals(AlignmentData.MeasureMode.eMEAS_MEASURE, data.getMode());

		ViewPager pager = activity.findViewById(R.id.pager);
		ImageView takePoint = activity.findViewById(R.id.navTakePoint);
		float[][] spots = { { 0, 0.3f, 0.1f }, { 90, 0.5f, 0.2f }, { 180, 0.1f, 0.3f } };
		int[] icons = { R.drawable.nav_measure_2, R.drawable.nav_measure_1, R.drawable.nav_measure_complete };
		for (int i = 0; i < 3; i++) {
			device.offsetX = spots[i][1];
			device.offsetY = spots[i][2];
			takePoint(activity, spots[i][0]);
			int icon = icons[i];
			Host.waitFor("point " + i, () -> Host.imageOf(takePoint) == icon);
		}
		Host.waitFor("result page", () -> pager.getCurrentItem() == 2);
		assertTrue(data.isEntryFilled());
	}

	@Test
	public void pointIsRefusedOutsideANewOctant() throws Exception {
		device.offsetX = 0.3f;
		DashboardActivity activity = measureMode();
		ImageView takePoint = activity.findViewById(R.id.navTakePoint);
		takePoint(activity, 30);
		assertEquals(R.drawable.nav_measure_3, Host.imageOf(takePoint));
		takePoint(activity, 0);
		Host.waitFor("first point", () -> Host.imageOf(takePoint) == R.drawable.nav_measure_2);
		takePoint(activity, 5);
		assertEquals(R.drawable.nav_measure_2, Host.imageOf(takePoint));
	}

	@Test
	public void brokenConnectionFallsBackToAdjust() throws Exception {
		useSetup(new ServiceEvent("BT", "00:11:22:33:44:55", "Sensor", false, 0));
		device.offsetX = 0.3f;
		DashboardActivity activity = measureMode();
		device.hangUp();
		View adjustImage = activity.findViewById(R.id.adjustImage);
		Host.waitFor("adjust", () -> adjustImage.isShown());
		AlignmentData data = TabAlign.getInstance().loadOrDefault(activity, null);
		assertEquals(AlignmentData.MeasureMode.eMEAS_ADJUST, data.getMode());
	}

	@Test
	public void unsupportedSensorTypeIsRefusedWithItsHint() throws Exception {
		useSetup(new ServiceEvent("BT", "00:11:22:33:44:55", "PRITENIX RF-Module 1", true, 0));
		device.deviceType = 18;
		DashboardActivity activity = openSensorPage();
		TextView hint = activity.findViewById(R.id.hintConnection);
		Host.waitFor("hint", () -> hint.getText().length() > 0);
		assertEquals("RS5 Sensor not supported!", hint.getText().toString());
		Host.waitFor("closed", () -> !activity.getController2().isConnected(activity.getMeasurement()));
	}

	@Test
	public void connectButtonDisconnectsTheSensor() throws Exception {
		DashboardActivity activity = openSensorPage();
		ImageView connect = activity.findViewById(R.id.navSensor);
		Host.waitFor("connected", () -> Host.imageOf(connect) == R.drawable.nav_disconnect);
		connect.performClick();
		Host.waitFor("disconnected", () -> !activity.getController2().isConnected(activity.getMeasurement()));
		assertFalse(new ConnectionSetupStore(activity).load().autoStart);
	}

	@Test
	public void sensorIsChosenFromTheBondedDevicesAndStored() throws Exception {
		BluetoothDevice module = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(module).setName("PRITENIX RF-Module 1");
		BluetoothDevice headset = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
		shadowOf(headset).setName("Headset");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(module, headset)));
		useSetup(null);
		DashboardActivity activity = openSensorPage();

		activity.findViewById(R.id.navSensor).performClick();
		Intent choose = shadowOf(activity).getNextStartedActivityForResult().intent;
		BluetoothActivity chooser = Robolectric.buildActivity(BluetoothActivity.class, choose).setup().get();
		ListView list = chooser.findViewById(R.id.pairedList);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Demo", ((BluetoothDeviceItem) list.getAdapter().getItem(0)).name);
		assertEquals("RF-Module 1", ((BluetoothDeviceItem) list.getAdapter().getItem(1)).name);
		shadowOf(list).performItemClick(1);
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

		dashboard.pause();
		shadowOf(activity).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		dashboard.resume();
		ServiceEvent stored = new ConnectionSetupStore(activity).load();
		assertEquals("BT", stored.type);
		assertEquals("00:11:22:33:44:55", stored.address);
		assertTrue(stored.setup);
		assertTrue(ShadowDialog.getLatestDialog() instanceof AppProgressDialog);
	}
}
