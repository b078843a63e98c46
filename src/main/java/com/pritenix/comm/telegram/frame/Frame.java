/*
 * Encodes and decodes one framed binary telegram: a little-endian header, an optional payload and
 * a CRC16 trailer, wrapped in 0x10 and 0x14 delimiters with 0x12 byte stuffing. Sending runs
 * serialize, then writeFrame, which takes its payload from the overridable getPayload, then
 * escape. Receiving runs parse, unescape and decode, which overwrites this object's fields.
 * specialize can then turn a decoded frame into a type-specific subclass by passing it to that
 * subclass's copy constructor. prepare draws sequence numbers from a counter shared by all
 * instances.
 */
package com.pritenix.comm.telegram.frame;

import com.pritenix.comm.telegram.Crc16;
import com.pritenix.comm.telegram.Telegram;
import com.pritenix.comm.telegram.TelegramException;
import com.pritenix.comm.telegram.frame.variant.Type1Frame;
import com.pritenix.comm.telegram.frame.variant.Type2Frame;
import com.pritenix.comm.telegram.frame.variant.Type769Frame;
import com.pritenix.comm.telegram.frame.variant.Type772Frame;
import com.pritenix.comm.protocol.device.command.RangeResponse;
import com.pritenix.comm.protocol.device.command.StatusResponse;
import com.pritenix.comm.protocol.device.info.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

public class Frame extends Telegram {
	
	/**
	 * Shared by every Frame and subclass instance, so sequence numbers advance across all frames
	 * rather than per object.
	 */
	private static AtomicInteger sequenceCounter = new AtomicInteger(0);

	private int sessionId = 0;
	public short source = 0;
	public short type = 0x0204;
	public byte sequence = 0;
	private byte reserved1 = 0;
	private byte reserved2 = 0;
	private byte reserved3 = 0;
	public byte[] payload = null;
	private short checksum = 0;
	
	public Frame() {
		// nop
	}
	
	/**
	 * Copies the decoded header and CRC so that subclasses can reinterpret the same frame. The
	 * payload array is shared, not copied, and the reserved bytes stay zero. A null original
	 * leaves the defaults in place.
	 */
	protected Frame(Frame original) {
		if (original != null) {
			this.sessionId = original.sessionId;
			this.source = original.source;
			this.type = original.type;
			this.sequence = original.sequence;
			this.payload = original.payload;
			this.checksum = original.checksum;
		}
	}
	
	/**
	 * Subclasses override this to build their payload; writeFrame stores the result back into
	 * payload before encoding.
	 */
	protected byte[] getPayload() {
		return payload;
	}
	
	@Override
	protected boolean serialize(OutputStream out) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		writeFrame(buffer);
		escape(buffer).writeTo(out);
		
		return true;
	}

	@Override
	public void prepare() {
		// The counter modulo 255 gives sequences 0 to 254; for example, the 256th call overall
		// yields 1.
		sequence = (byte)((sequenceCounter.incrementAndGet() % 255));
	}

	@Override
	protected boolean parse(ByteArrayOutputStream input) throws TelegramException {
		ByteArrayOutputStream buffer = null;

		byte[] data = input.toByteArray();
		int start;
		int end;

		// Uses the first 0x10 start byte and the first 0x14 end byte after it, and ignores bytes
		// outside that pair. False means no complete frame has arrived yet.
		for (start = 0; start < data.length; start++) {
			if (data[start] == 0x10) {
				for (end = start; end < data.length; end++) {
					if (data[end] == 0x14) {
						buffer = unescape(data, start, end);
						return decode(buffer);
					}
				}
			}
		}

		return false;
	}

	private void writeFrame(OutputStream out) throws IOException {
		short crc;
		
		payload = getPayload();
		int size = (payload != null) ? payload.length : 0;

		ByteBuffer buffer = ByteBuffer.allocate(Frame.HEADERSIZE + size).order(ByteOrder.LITTLE_ENDIAN);
		
		buffer.putInt(sessionId);
		buffer.putShort(source); 
		buffer.putShort(type); 
		buffer.put(sequence); 
		buffer.put(reserved1); 
		buffer.put(reserved2); 
		buffer.put(reserved3); 
		if (size > 0) {
			buffer.put(payload);
		}
		
		// The CRC is appended after the payload and fills the final two bytes of the HEADERSIZE +
		// size allocation.
		crc = Crc16.compute(buffer.array(), 2);
		buffer.putShort(crc);

		out.write(buffer.array());		
	}
	
	private boolean decode(ByteArrayOutputStream input) throws TelegramException {
		byte[] data = input.toByteArray();
		
		// HEADERSIZE covers the 12 header bytes plus the trailing 2-byte CRC, so a 20-byte frame
		// yields a 6-byte payload.
		if (data.length < Frame.HEADERSIZE) {
			throw new TelegramException("Telegram too short!");
		}
		
		int size = data.length - Frame.HEADERSIZE;

		ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

		sessionId = buffer.getInt();
		source = buffer.getShort();
		type = buffer.getShort();
		sequence = buffer.get();
		reserved1 = buffer.get();
		reserved2 = buffer.get();
		reserved3 = buffer.get();
		
		payload = new byte[size];
		buffer.get(payload, 0, size);
		
		checksum = buffer.getShort();
		
		// A mismatch throws instead of returning false, so a receive loop ends with an exception
		// rather than waiting for more data.
		short crc = Crc16.compute(data, 2);
		if (crc != checksum) {
			throw new TelegramException("Telegram CRC16 mismatch!");
		}
		
		return true;
	}

	private ByteArrayOutputStream unescape(byte[] data, int start, int end) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(end - start);

		byte b = 0;
		
		start++;
		while (start < end) {
			b = data[start];
			// 0x12 marks a stuffed byte, and the next byte minus 0x40 restores it; for example,
			// 0x12 0x51 becomes 0x11.
			if (b == 0x12) {
				start++;
				b = (byte)(data[start] - 0x40);
			}
			buffer.write(b);
			start++;
		}
		return buffer;
	}
	
	private ByteArrayOutputStream escape(ByteArrayOutputStream data) {
		int index = 0;
		byte[] buffer = data.toByteArray();  

		ByteArrayOutputStream output = new ByteArrayOutputStream(buffer.length);

		output.write(0x10);

		while (index < buffer.length) {
			// Bytes 0x10 to 0x14 would clash with the delimiters and the escape marker, so each
			// becomes 0x12 followed by the byte plus 0x40.
			if (buffer[index] >= 0x10 && buffer[index] <= 0x14) {
				output.write(0x12);
				output.write((byte)(buffer[index] + 0x40));
			}
			else {
				output.write(buffer[index]);
			}
			index++;
		}
		
		output.write(0x14);
		
		return output;
	}
	
	@Override
	public Telegram newInstance() {
		// Returns a blank Frame with the default type and no new sequence, because copyOf skips
		// everything when given null.
		return Frame.copyOf((Frame)null);
	}
	
	/**
	 * Starts a new frame for the same session and source with a fresh sequence; type, payload and
	 * checksum keep their defaults.
	 */
	public static Frame copyOf(Frame original) {
		Frame frame = new Frame();
		if (original != null) {
			frame.prepare();
			frame.sessionId = original.sessionId;
			frame.source = original.source;
		}
		return frame;
	}

	@Override
	public Telegram specialize() {
		Frame inner = this;

		// Types without a case, including the default 0x0204, return this frame unchanged; 769 is
		// 0x0301.
		switch (this.type) {
			case Type1Frame.TYPE:
				inner = new Type1Frame(this);
				break;
			case Type2Frame.TYPE:
				inner = new Type2Frame(this);
				break;
			case 769:
				inner = new Type769Frame(this);
				break;
			case Type772Frame.TYPE:
				inner = new Type772Frame(this);
				break;
			case 1032:
				inner = new DeviceInfo(this);
				break;
			case 804:
				inner = new RangeResponse(this);
				break;
			case 812:
				inner = new StatusResponse(this);
				break;
		}
		
		return inner;
	}
	
	/**
	 * Twelve header bytes plus the two-byte CRC trailer.
	 */
	public static final int HEADERSIZE = 14;
}
