/*
 * Unchecked exception for client-internal failures; the constructors hand message and cause
 * straight to RuntimeException, so callers need not declare it.
 */
package com.priberix.dmg.sdk4.comm.exception;

/**
 * DMG客户端内部异常
 *
 */
public class DMGException extends RuntimeException {

	public DMGException() {

	}

	public DMGException(String msg) {
		super(msg);
	}

	public DMGException(Throwable t) {
		super(t);
	}

	public DMGException(String message, Throwable cause) {
		super(message, cause);
	}

}
