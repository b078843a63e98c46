/*
 * Reinterprets a decoded frame by reading the first two payload bytes as a little-endian subtype;
 * shorter payloads make ByteBuffer throw.
 */
package com.pritenix.comm.telegram.frame.variant;

import com.pritenix.comm.telegram.frame.Frame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Type1Frame extends Frame {
	
	public static final short TYPE = 0x0001;

	public short subtype = 0;
	
	public Type1Frame(Frame input) {
		super(input);

		ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
		
		subtype = buffer.getShort();
	}
}
