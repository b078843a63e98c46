/*
 * Builds an outgoing frame of type 0x0302 whose 64-byte payload is regenerated on each serialize
 * from the delay, retry and extended settings. Every constructor sets the type and draws a fresh
 * sequence number; the no-argument one keeps the defaults of 50, 10 and true.
 */
package com.pritenix.comm.telegram.frame.variant;

import com.pritenix.comm.telegram.frame.Frame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Type770Frame extends Frame {
	
	public static final short TYPE = 0x0302;

	private int delay = 50;
	private int retries = 10;
	private boolean extended = true;
	
	public Type770Frame(Frame input, boolean extended, int delay, int retries) {
		super(input);
		
		type = Type770Frame.TYPE;

		this.extended = extended;
		this.delay = delay;
		this.retries = retries;
		
		prepare();
	}

	public Type770Frame(boolean extended, int delay, int retries) {
		type = Type770Frame.TYPE;

		this.extended = extended;
		this.delay = delay;
		this.retries = retries;
		
		prepare();
	}
	
	public Type770Frame() {
		type = Type770Frame.TYPE;
		prepare();
	}
	
	@Override
	protected byte[] getPayload() {
		int count = 0;
		int trailer = (this.extended ? 1 : 0);

		ByteBuffer buffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(1);
		buffer.putShort((short)-1);
		buffer.putShort((short)trailer);
		buffer.putInt(this.delay);
		
		// The little-endian layout is int 1, short -1, short 1 or 0 for extended, int delay, then
		// int retries only when extended. The remaining bytes are 0xFF: 48 when extended, after 16
		// written bytes, or 52 otherwise, after 12.
		if (this.extended) {
			buffer.putInt(this.retries);
			count = 64 - 4 - 4 - 4 - 4;
		}
		else {
			count = 64 - 4 - 4 - 4;
		}
		
		for (int i = 0; i < count; i++) {
			buffer.put((byte)(0xff));
		}
		
		return buffer.array();
	}
}
