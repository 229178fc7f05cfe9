/*
 * Contract for a consumer that is started by one call.
 */
package com.priberix.dmg.sdk4.comm;

public interface DMGConsumer {

	/**
	 * 启动消费者
	 */
	void start();
}
