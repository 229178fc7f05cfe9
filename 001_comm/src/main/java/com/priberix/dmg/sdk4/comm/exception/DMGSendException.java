/*
 * Checked exception for send failures, so callers must catch or declare it;
 * DMGFlowControlException narrows it.
 */
package com.priberix.dmg.sdk4.comm.exception;

/**
 * <p>消息发送异常</p>
 */
public class DMGSendException extends Exception {

	public DMGSendException() {

	}

	public DMGSendException(String msg) {
		super(msg);
	}

	public DMGSendException(Throwable t) {
		super(t);
	}

	public DMGSendException(String message, Throwable cause) {
		super(message, cause);
	}

}
