package com.pritenix.comm.service.demo;

import android.annotation.SuppressLint;
import android.content.Context;

import com.pritenix.comm.protocol.telegram.Telegram;
import com.pritenix.comm.telegram.TelegramException;
import com.pritenix.comm.service.transport.Connection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Simulated device. The request written to getOutputStream() is parsed as a Telegram on the next
 * getInputStream() call and answered with a serialized reply. Sleeps stand in for device latency.
 */
public class DemoConnection implements Connection {
	private static boolean demoMode;
	private boolean connected = false;
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	// simulated sensor values
	private static float angle;
	/**
	 * These fields are private static and are not assigned anywhere in this class. They keep the
	 * default 0, so every reply reports zero offsets, angle and config values.
	 */
	private static float offsetVertical;
	private static float offsetHorizontal;
	private static int configValue1;
	private static int configValue2;
	private static int configValue3;
	private static int configValue4;
	private static int configValue5;
	private static int configValue6;
	
	public DemoConnection(Context context) {
	}

	@Override
	public boolean connect(String address) {
		connected = false;
		pause(250);
		connected = true;
		return connected;
	}
	
	@Override
	public boolean disconnect() {
		if(connected) {
			connected = false;			
			return true;
		}
		
		return false;
	}

	@Override
	public void drain() {
		/* nothing to drain for the simulated connection */
	}
	
	@Override
	public boolean isConnected() {
		return connected;
	}
	
	@Override
	public boolean write2(byte[] data) { 
		return connected; 
	}

	@Override
	public OutputStream getOutputStream() {
		if (connected) {
			// Only the latest request is kept, so callers must fetch the output stream again
			// before each write.
			buffer.reset(); /* reset for next simulation */
			return buffer;
		}
		return buffer;
	}

	@SuppressLint("UseValueOf")
	@Override
	public InputStream getInputStream() throws IOException {
		if (connected) {
			try {
				/* 
				 * take recent buffer from output stream,
				 * parse the data (process the command).
				 * Write the data back to the buffer.
				 * Then return the input stream with that data.
				 */ 
				final ByteArrayInputStream rawIs = new ByteArrayInputStream(toggleStartByte(buffer));

				/* interpret the message */
				final Telegram t = new Telegram();
				// The request is parsed after its first byte is swapped between 0x18 and 0x19. The
				// reply is swapped again below.
				t.receive(rawIs);

				/* generate response */
				if (t.getCommand().equals(Telegram.CMD_TYPE_2) || t.getCommand().equals(Telegram.CMD_TYPE_4) || t.getCommand().equals(Telegram.CMD_TYPE_5)) {
					t.clearArguments();
					
					/* offsets scaled by 1000, angle scaled by 10, signed and zero-padded */
					t.addArgument(String.format("%+05d", (int)(offsetVertical*1000)));
					t.addArgument(String.format("%+05d", (int)(offsetHorizontal*1000)));
					t.addArgument(String.format("%+05d", (int)(angle*10)));
					t.addArgument("0001");
					t.addArgument("0000");
					
					// Only types 4 and 5 are delayed here. Type 2 waits only for the common 100 ms
					// below.
					if (t.getCommand().equals(Telegram.CMD_TYPE_5) || t.getCommand().equals(Telegram.CMD_TYPE_4))
						pause(900);
				} else if (t.getCommand().equals(Telegram.CMD_TYPE_3)) {
					t.clearArguments();
				}
				else if (t.getCommand().equals(Telegram.CMD_TYPE_6)) {
					t.clearArguments();
					t.addArgument(Integer.toString(configValue1));	
					t.addArgument(Integer.toString(configValue2));
					t.addArgument(Integer.toString(configValue3));
					t.addArgument(Integer.toString(configValue4));	
					t.addArgument(Integer.toString(configValue5));
					t.addArgument(Integer.toString(configValue6));	
					t.addArgument("20000");	
					t.addArgument("1234");	
					t.addArgument("0001");
					t.addArgument("0000");
					
					pause(900);
				}
				else if (t.getCommand().equals(Telegram.CMD_TYPE_1))
				{
					pause(900);
				}
				else if (t.getCommand().equals(Telegram.CMD_TYPE_7)) {
					t.clearArguments();
					t.addArgument("Dummy_0.1");
				}
				
				/* process the message */
				buffer.reset();

				// The reply replaces the request in the same buffer, and toggleStartByte reads it
				// from there.
				t.send(buffer);

				final ByteArrayInputStream is = new ByteArrayInputStream(toggleStartByte(buffer));
				
				/* simulate reception delay */
				pause(100);


				return is;
			} catch (TelegramException e) {
				// A parse failure falls through to an empty stream, so the caller reads no bytes
				// and gets no exception.
				e.printStackTrace();
			}
		}

		// This empty stream is also returned while disconnected.
		return new ByteArrayInputStream(new byte[0]);	
	}

	/**
	 * function to simulate some delay in the reception process
	 * @param ms amount of time to wait (in ms)
	 */
	public void pause(int ms) {
		try {			
			// An interrupt ends the wait early and is swallowed, and the thread's interrupt flag
			// stays cleared.
			Thread.sleep(ms);
		} catch (InterruptedException ignore) { }
	}

	/**
	 * Toggle the starting byte from 0x18 to 0x19 or 0x19 to 0x18.
	 * 
	 * @param os unused; the connection's own buffer is read
	 * @return the byte array with the modified starting byte
	 */
	private byte[] toggleStartByte(ByteArrayOutputStream os) {
		final byte[] data = this.buffer.toByteArray();
		if (data.length > 0) {
			// Only the first byte is changed. Other values and an empty buffer pass through
			// unchanged.
			if (data[0] == 0x18) {
				data[0] = 0x19;
			} else if (data[0] == 0x19) {
				data[0] = 0x18;
			}
		}

		return data;
	}
	
	public static boolean isDemoMode() {
		return demoMode;
	}
}
