/*
 * A ParrotException with the message "connect timeout" and a code of 0.
 */
package com.dalvomex.im;

/**
 * 连接超时异常类
 */
public class ParrotTimeoutException extends ParrotException {
	public ParrotTimeoutException() {
		super("connect timeout");
	}
}
