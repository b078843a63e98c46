/*
 * Outgoing frame of type 0x0303 with a fresh sequence; the input-based constructor keeps that
 * frame's session, source and payload.
 */
package com.pritenix.comm.telegram.frame.variant;

import com.pritenix.comm.telegram.frame.Frame;

public class Type771Frame extends Frame {
	
	public static final short TYPE = 0x0303;
	
	public Type771Frame(Frame input) {
		super(input);
		type = Type771Frame.TYPE;
		prepare();
	}
	
	public Type771Frame() {
		type = Type771Frame.TYPE;
		prepare();
	}
}
