/*
 * Reinterprets a decoded frame's payload as an 8-byte header followed by exactly two sections,
 * whose layout is set by a bit mask. Each section contributes an 8-byte header when the mask is
 * non-zero, plus one block for each set bit. Only each section's header and first block become
 * public fields; the other blocks are read just to move past them. isFirstActive and
 * isSecondActive then test one bit of each section's status.
 */
package com.pritenix.comm.telegram.frame.variant;

import com.pritenix.comm.telegram.frame.Frame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Type772Frame extends Frame {

	public static final short TYPE = 0x0304;

	public int sectionMask = 0;
	public short sectionCount = 0;

	public int secondStatus = 0;
	public int secondVersion = 0;
	public int secondBlock1 = 0;
	public int secondBlock2 = 0;
	public int secondBlock3 = 0;
	public int secondBlock4 = 0;
	public int secondShort1 = 0;
	public int secondShort2 = 0;
	public int secondShort3 = 0;
	public int secondShort4 = 0;
	
	public int firstStatus = 0;
	public int firstVersion = 0;
	public int firstBlock1 = 0;
	public int firstBlock2 = 0;
	public int firstBlock3 = 0;
	public int firstBlock4 = 0;
	public int firstShort1 = 0;
	public int firstShort2 = 0;
	public int firstShort3 = 0;
	public int firstShort4 = 0;
	
	public Type772Frame(Frame input) {
		super(input);

		int i;
		ByteBuffer sub;
		// Any read past the payload's end throws BufferUnderflowException from readSection, so the
		// payload must be at least as long as the mask implies.
		ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
		
		// read header
		sub = readSection(buffer, 8);

		// The last two bytes of the 8-byte header are never read.
		sectionMask = sub.getInt();
		sectionCount = sub.getShort();
		
		// read 2 sections
		Section[] sections = new Section[] { new Section(), new Section() };

		// Both sections use the same mask. For example, mask 0x03 gives 8 + 28 + 8 = 44 bytes per
		// section and 96 bytes in total with the leading header. sectionCount does not change the
		// loop.
		for (i = 0; i < 2; i++) {
			if (sectionMask != 0) {
				sections[i].header = readSection(buffer, 8);
			}
			if ((sectionMask & 0x01) != 0) {
				sections[i].part1 = readSection(buffer, 28);
			}
			if ((sectionMask & 0x02) != 0) {
				sections[i].part2 = readSection(buffer, 8);
			}
			if ((sectionMask & 0x04) != 0) {
				sections[i].part3 = readSection(buffer, 16);
			}
			if ((sectionMask & 0x08) != 0) {
				sections[i].part4 = readSection(buffer, 20);
			}
			if ((sectionMask & 0x10) != 0) {
				sections[i].part5 = readSection(buffer, 16);
			}
			if ((sectionMask & 0x20) != 0) {
				sections[i].part6 = readSection(buffer, 32);
			}
		}

		if (sections[0].header != null) { 
			firstStatus = sections[0].header.getInt();
			firstVersion = sections[0].header.getInt();
			if (sections[0].part1 != null) {
				firstBlock1 = sections[0].part1.getInt();
				firstBlock2 = sections[0].part1.getInt();
				firstBlock3 = sections[0].part1.getInt();
				firstBlock4 = sections[0].part1.getInt();
				// Masking with 0xffff keeps these shorts unsigned, so 0xFFFF becomes 65535 instead
				// of -1. Part1's four ints and four shorts use 24 of its 28 bytes.
				firstShort1 = sections[0].part1.getShort() & 0xffff;
				firstShort2 = sections[0].part1.getShort() & 0xffff;
				firstShort3 = sections[0].part1.getShort() & 0xffff;
				firstShort4 = sections[0].part1.getShort() & 0xffff;
			}
		}
		
		if (sections[1].header != null) { 
			secondStatus = sections[1].header.getInt();
			secondVersion = sections[1].header.getInt();
			if (sections[1].part1 != null) {
				secondBlock1 = sections[1].part1.getInt();
				secondBlock2 = sections[1].part1.getInt();
				secondBlock3 = sections[1].part1.getInt();
				secondBlock4 = sections[1].part1.getInt();
				secondShort1 = sections[1].part1.getShort() & 0xffff;
				secondShort2 = sections[1].part1.getShort() & 0xffff;
				secondShort3 = sections[1].part1.getShort() & 0xffff;
				secondShort4 = sections[1].part1.getShort() & 0xffff;
			}
		}
	}
	
	public boolean isSecondActive() {
		// Active means bit 0x80 is clear; when the section header was absent, the status stays 0
		// and this returns true.
		return ((secondStatus & 0x80) != 0x80);
	}

	public boolean isFirstActive() {
		return ((firstStatus & 0x80) != 0x80);
	}
	
	/*
	 * helper methods
	 */
	private ByteBuffer readSection(ByteBuffer input, int size) {
		// Copies the next size bytes into a separate little-endian buffer and advances input's
		// position past them.
		byte[] temp = new byte[size]; 
		
		input.get(temp, 0, size);
		
		return ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN);
	}
	
	/*
	 * helper classes
	 */
	private class Section {
		/**
		 * Each slot stays null unless its block was present for this section.
		 */
		public ByteBuffer header = null; 
		public ByteBuffer part1 = null; 
		public ByteBuffer part2 = null; 
		public ByteBuffer part3 = null; 
		public ByteBuffer part4 = null; 
		public ByteBuffer part5 = null; 
		public ByteBuffer part6 = null; 
	}
}
