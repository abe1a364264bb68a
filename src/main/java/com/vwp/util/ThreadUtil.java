package com.vwp.util;

public class ThreadUtil {
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// an interrupt ends the sleep quietly
		}
	}
}
