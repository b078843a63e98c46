package com.pritenix.comm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.pritenix.comm.control.TelegramFactory;
import com.pritenix.comm.listener.MeasureListener;
import com.pritenix.comm.protocol.device.command.StatusResponse;
import com.pritenix.comm.protocol.telegram.DeviceStatus;
import com.pritenix.comm.service.transport.DeviceSession;
import com.pritenix.comm.service.transport.ServiceEvent;
import com.pritenix.comm.telegram.Telegram;
import com.pritenix.comm.telegram.frame.variant.Type1Frame;
import com.pritenix.comm.telegram.frame.variant.Type772Frame;
import com.pritenix.stub.SensorBluetoothSocket;
import com.pritenix.stub.SensorDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorBluetoothSocket.class)
public class SensorBinderTest {

	private SensorService service;
	private SensorBinder binder;
	private final Recorder events = new Recorder();
	private final SensorDevice device = new SensorDevice();
	private ServerSocket server;

	@Before
	public void setUp() {
		service = Robolectric.buildService(SensorService.class).create().get();
		binder = (SensorBinder) service.onBind(new Intent());
		device.angle = 45;
		device.offsetX = 0.25f;
		device.offsetY = -0.5f;
		SensorBluetoothSocket.device = device;
		binder.addListener(new ServiceEvent(), events, null);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@After
	public void tearDown() throws Exception {
		binder.disconnectAll();
		if (server != null) {
			server.close();
		}
	}

	private ServiceEvent open(String type, String address, boolean rfModule) throws Exception {
		ServiceEvent event = new ServiceEvent(type, address, "sensor", rfModule, 0);
		binder.connect(event);
		assertEquals("connected", events.next());
		assertEquals("ready", events.next());
		return event;
	}

	private Telegram ask(ServiceEvent event, Telegram request) throws Exception {
		binder.sendTelegram(event, request);
		Object answer = events.next();
		assertTrue("answer: " + answer, answer instanceof Telegram);
		return (Telegram) answer;
	}

	private void assertStatusFromDevice(ServiceEvent event) throws Exception {
		TelegramFactory factory = new TelegramFactory();
		Telegram answer = ask(event, factory.createInfo());
		assertTrue(factory.isStatusReply(answer));
		DeviceStatus status = factory.toMeasurement(answer);
		assertEquals(0.25f, status.getBatteryVoltage(), 1e-6);
		assertEquals(-0.5f, status.getSupplyVoltage(), 1e-6);
		assertEquals(45f, status.getTemperature(), 1e-6);
		assertEquals(0x10000, status.getSerialNumber());
	}

	@Test
	public void plainTelegramsRoundTripOverNetworkAndBluetooth() throws Exception {
		server = device.listen(9123);
		assertStatusFromDevice(open("NET", "localhost", false));
		assertStatusFromDevice(open("BT", "00:11:22:33:44:55", false));
	}

	@Test
	public void demoTransportAnswersFromThePhonesTilt() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		ServiceEvent event = open("DEMO", "demo", false);

		// half a g along the long side, one g on the face: heading 0.3 * 0.5 * 140, pitch 0.4 g
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 0f, 4.905f, 9.81f }).build());
		TelegramFactory factory = new TelegramFactory();
		DeviceStatus status = factory.toMeasurement(ask(event, factory.createInfo()));
		assertEquals(21f, status.getTemperature(), 0.11);
		assertEquals(0.4f, status.getBatteryVoltage(), 0.0011);
	}

	@Test
	public void handshakeDetectsTheTypeAndFramesComeBackSpecialized() throws Exception {
		device.deviceType = 17;
		ServiceEvent event = open("BT", "00:11:22:33:44:55", true);
		assertEquals(17, event.deviceType);
		assertTrue(event.connected);

		TelegramFactory factory = new TelegramFactory(event.deviceType);
		Telegram status = ask(event, factory.createInfo());
		assertTrue(status instanceof Type772Frame);
		assertTrue(factory.isStatusReply(status));
		assertEquals(45f, factory.toMeasurement(status).getTemperature(), 1e-6);

		Telegram ack = ask(event, factory.createPollStart());
		assertTrue(ack instanceof Type1Frame);
		assertTrue(factory.isPollEnd(ack));

		Telegram detail = ask(event, factory.createSnapshot());
		assertTrue(detail instanceof StatusResponse);
		assertNotNull(factory.toDetailRecord(detail));
	}

	@Test
	public void serviceRunsWithItsNotificationUntilTheLastSessionCloses() throws Exception {
		NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		server = device.listen(9123);
		ServiceEvent event = open("NET", "localhost", false);
		assertNotNull(shadowOf(notifications).getNotification(NotificationConfig.notificationId));
		assertTrue(service.running);

		binder.disconnect(event);
		events.waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertFalse(binder.isOpen(event));
		assertFalse(service.running);
		assertNull(shadowOf(notifications).getNotification(NotificationConfig.notificationId));
	}

	@Test
	public void watchdogClosesASilentSession() throws Exception {
		ServiceEvent event = new ServiceEvent("DEMO", "demo", "sensor", false, 0);
		binder.connect(event);
		SessionWatchdog watchdog = session(event).watchdog;
		set(watchdog, "timeout", 300);
		set(watchdog, "pollInterval", 50);
		events.waitFor(() -> binder.isOpen(event));
		events.waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertFalse(binder.isOpen(event));
	}

	@Test
	public void corruptAnswerIsReportedAsTelegramError() throws Exception {
		server = new ServerSocket(9123, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket socket = server.accept()) {
				InputStream in = socket.getInputStream();
				OutputStream out = socket.getOutputStream();
				while (in.read() != 10) {
					// read the request
				}
				out.write(new byte[] { 25, '0', '0', '0', '2', '0', '0', '0', '0', 'A', 'B', 'F', 'F', 'F', 'F', 10 });
				out.flush();
				in.read();
			} catch (Exception e) {
				// closed
			}
		}).start();
		ServiceEvent event = open("NET", "localhost", false);
		binder.sendTelegram(event, new TelegramFactory().createInfo());
		assertEquals(SensorBinder.Result.erTELEGRAM_ERROR, events.next());
	}

	private DeviceSession session(ServiceEvent event) throws Exception {
		Field sessions = SensorBinder.class.getDeclaredField("sessions");
		sessions.setAccessible(true);
		return ((Map<String, DeviceSession>) sessions.get(binder)).get(event.address);
	}

	private static void set(Object target, String name, int value) throws Exception {
		Field field = target.getClass().getSuperclass().getDeclaredField(name);
		field.setAccessible(true);
		field.setInt(target, value);
	}

	/** Keeps the binder's events in order: "connected", "ready", telegrams and result codes. */
	static class Recorder implements MeasureListener {
		private final BlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();

		Object next() throws InterruptedException {
			Object event = queue.poll(15, TimeUnit.SECONDS);
			assertNotNull("no event from the binder", event);
			return event;
		}

		void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
			for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
				Thread.sleep(50);
			}
			assertTrue(condition.getAsBoolean());
		}

		@Override
		public void onConnected(ServiceEvent event) {
			queue.add("connected");
		}

		@Override
		public void onDisconnected(ServiceEvent event) {
			queue.add("ready");
		}

		@Override
		public void onTelegram(ServiceEvent event, Telegram telegram) {
			queue.add(telegram);
		}

		@Override
		public void onResult(ServiceEvent event, SensorBinder.Result result) {
			queue.add(result);
		}
	}
}
