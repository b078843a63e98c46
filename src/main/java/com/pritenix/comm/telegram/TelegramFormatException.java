/*
 * A narrower TelegramException subtype that carries only a message.
 */
package com.pritenix.comm.telegram;

public class TelegramFormatException extends TelegramException {

	public TelegramFormatException(String text) {
		super(text);
	}
}
