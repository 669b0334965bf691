/*
 * IOException subtype that carries only a message, so callers can catch it apart from other I/O
 * errors.
 */
package com.talletia.ble.dfu.exception;

import java.io.IOException;

public class HexFileValidationException extends IOException {
	/**
	 * Svuid
	 */
	private static final long serialVersionUID = -6467104024030837875L;

	public HexFileValidationException(final String message) {
		super(message);
	}
}
