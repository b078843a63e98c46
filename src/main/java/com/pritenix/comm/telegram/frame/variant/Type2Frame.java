/*
 * Reinterprets a decoded frame's payload as three little-endian shorts taken from its first six
 * bytes; ByteBuffer throws if fewer than six bytes exist.
 */
package com.pritenix.comm.telegram.frame.variant;

import com.pritenix.comm.telegram.frame.Frame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Type2Frame extends Frame {

	public static final short TYPE = 0x0002;

	public short firstValue = 0;
	public short secondValue = 0;
	public short thirdValue = 0;
	
	public Type2Frame(Frame input) {
		super(input);

		ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
		
		this.firstValue = buffer.getShort();
		this.secondValue = buffer.getShort();
		this.thirdValue = buffer.getShort();
	}
}
