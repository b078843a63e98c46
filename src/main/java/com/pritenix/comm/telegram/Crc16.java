package com.pritenix.comm.telegram;

/**
 * CRC-16 with polynomial 0x1021 and start value 0xFFFF, shared by the plain telegrams (as hex text)
 * and the frames (as a little-endian short).
 */
public class Crc16 {

	/**
	 * CRC over all bytes of data but the last tail ones, e.g. a frame without its CRC field.
	 */
	public static short compute(byte[] data, int tail) {
		int crc = 0xFFFF;
		for (int i = 0; i < data.length - tail; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return (short) crc;
	}

	/**
	 * CRC over all bytes of data, as a value from 0 to 0xFFFF.
	 */
	public static int calculate(byte[] data) {
		return compute(data, 0) & 0xFFFF;
	}
}
