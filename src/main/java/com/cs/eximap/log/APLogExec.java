/*
 * Debug text goes to standard output; error text and stack traces go to standard error.
 */
package com.cs.eximap.log;

/**
 * 記錄除錯與錯誤訊息
 */
public class APLogExec {

	public static void writeEEDebug(String msg) {
		System.out.println(msg);
	}

	public static void writeEEError(String msg) {
		System.err.println(msg);
	}

	public static void writeEEError(Throwable e) {
		e.printStackTrace();
	}
}
