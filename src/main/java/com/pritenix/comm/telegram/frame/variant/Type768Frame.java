/*
 * Outgoing frame of type 0x0300 with a fresh sequence; the input-based constructor keeps that
 * frame's session, source and payload.
 */
package com.pritenix.comm.telegram.frame.variant;

import com.pritenix.comm.telegram.frame.Frame;

public class Type768Frame extends Frame {
	
	public static final short TYPE = 0x0300;
	
	public Type768Frame(Frame input) {
		super(input);
		type = Type768Frame.TYPE;
		prepare();
	}
	
	public Type768Frame() {
		type = Type768Frame.TYPE;
		prepare();
	}
}
