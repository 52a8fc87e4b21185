/*
 * Runs one HttpTask's send with the given operation code on its own thread.
 */
package com.tencent.exmobwin.http;

/**
 * 发送http请求的线程
 */
class HttpThread extends Thread {

	private final HttpTask task;
	private final int operation;

	HttpThread(HttpTask task, int operation) {
		this.task = task;
		this.operation = operation;
	}

	@Override
	public void run() {
		task.send(operation);
	}
}
