package com.pritenix.comm.telegram.frame.variant;

import com.pritenix.comm.telegram.frame.Frame;

/**
 * Received frame of type 769 (0x0301); it carries no fields beyond the frame itself.
 */
public class Type769Frame extends Frame {

	public Type769Frame(Frame input) {
		super(input);
	}
}
