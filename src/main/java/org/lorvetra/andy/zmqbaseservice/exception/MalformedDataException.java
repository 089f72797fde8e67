/*
 * Checked error that onReceive throws for data it cannot use; ZmqBaseService.receive logs it and
 * drops such data.
 */
package org.lorvetra.andy.zmqbaseservice.exception;

public class MalformedDataException extends Exception {
	private static final long serialVersionUID = 1L;

	public MalformedDataException(String message) {
		super(message);
	}

	public MalformedDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
