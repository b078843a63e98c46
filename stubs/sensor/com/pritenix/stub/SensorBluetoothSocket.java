package com.pritenix.stub;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Stand-in for the sensor's end of a Bluetooth connection: a Robolectric shadow that, when the app
 * connects a Bluetooth socket, lets the SensorDevice in {@link #device} answer on its streams.
 */
@Implements(BluetoothSocket.class)
public class SensorBluetoothSocket extends ShadowBluetoothSocket {

	public static SensorDevice device = new SensorDevice();

	@Implementation
	@Override
	protected void connect() throws IOException {
		super.connect();
		// a pipe wakes its reader late unless flushed, and the app does not flush
		PipedInputStream toDevice = new PipedInputStream();
		setOutputStream(new PipedOutputStream(toDevice) {
			@Override
			public void write(int b) throws IOException {
				super.write(b);
				flush();
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				super.write(b, off, len);
				flush();
			}
		});
		device.serve(toDevice, getInputStreamFeeder());
	}
}
