/*
 * Signals a send refused by flow control; being a DMGSendException it is checked, and a catch of
 * DMGSendException also catches it.
 */
package com.priberix.dmg.sdk4.comm.exception;

/**
 * 流控异常
 *
 */
public class DMGFlowControlException extends DMGSendException {

	public DMGFlowControlException() {

	}

	public DMGFlowControlException(String msg) {
		super(msg);
	}

	public DMGFlowControlException(Throwable t) {
		super(t);
	}

	public DMGFlowControlException(String message, Throwable cause) {
		super(message, cause);
	}

}
