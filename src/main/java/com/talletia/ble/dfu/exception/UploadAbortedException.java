/*
 * Checked exception with no message or cause, used as a bare signal that callers must declare or
 * catch.
 */
package com.talletia.ble.dfu.exception;

/**
 * UploadAbortedException
 */
public class UploadAbortedException extends Exception {
	/**
	 * svuid
	 */
	private static final long serialVersionUID = -6901728550661937942L;
	
	public UploadAbortedException(){
		super();
	}
}
