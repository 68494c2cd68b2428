package com.norsato.server;

/**
 * 处理失败：回答status（非0）和消息（客户端把消息显示给用户）。
 */
public class Failure extends Exception {
	final int status;

	public Failure(int status, String message) {
		super(message);
		this.status = status;
	}
}
