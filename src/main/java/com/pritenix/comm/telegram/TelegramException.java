/*
 * Checked exception that frame decoding throws for short or CRC-mismatched telegrams.
 */
package com.pritenix.comm.telegram;

public class TelegramException extends Exception {

	public TelegramException(String text) {
		super(text);
	}
}
