package com.pritenix.comm.telegram;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Received bytes accumulate in buffer across calls; parse decides when a telegram is complete.
 */
public abstract class Telegram {
	
	protected ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	/**
	 * receive a telegram from an InputStream 
	 * 
	 * @return true if telegram, parsing will be completed
	 * 
	 * @throws TelegramException
	 */
	public boolean receive(InputStream stream) throws TelegramException, IOException {
		boolean result = false;

		// collect incoming data
		while (stream.available() > 0) {
			buffer.write((byte) stream.read());
		}

		result = parse(buffer);
		
        return result;
	}

	/**
	 * receive a telegram from an InputStream 
	 * 
	 * @return true if telegram, parsing will be completed
	 * 
	 * @throws TelegramException
	 */
	public boolean receiveWithTimeout(InputStream stream, long timeout) throws TelegramException, IOException {
		// timeout is in milliseconds and counts from the last data seen; waiting polls every 10
		// ms.
		Date start = new Date();
		boolean complete = false;

		while (!complete) {
			// wait for incoming data within timeout
			while (stream.available() == 0) {
				Date now = new Date();

				// With no new data for timeout ms, returns false without parsing again.
				if (now.getTime() >= (start.getTime() + timeout)) {
					return false;
				}

				// wait a moment
				pause(10);
			}
			
			// reset timeout on every incoming data!
			if (stream.available() > 0) {
				start = new Date();
			}

			// collect incoming data
			while (stream.available() > 0) {
				buffer.write((byte) stream.read());
			}
			
			complete = parse(buffer);
		}
		
        return complete;
	}

	/**
	 * sends a telegram to an OutputStream
	 */
	public boolean send(OutputStream stream) throws IOException {
		return serialize(stream);
	}

	protected abstract boolean serialize(OutputStream stream) throws IOException;

	protected abstract boolean parse(ByteArrayOutputStream stream) throws TelegramException;

	private void pause(int timeoutMillis) {
		// An interrupt ends the pause early and is swallowed here.
		try {
			int timeout = Math.abs(timeoutMillis);
			Thread.sleep(timeout);
		} catch (InterruptedException e) {
			// nop
		}
	}
	
	public abstract Telegram newInstance();
	
	public void prepare() {
		// hook for subclasses
	}
	
	public Telegram specialize() {
		return this;
	}
	
	public boolean isFragmented() {
		return false;
	}
}
