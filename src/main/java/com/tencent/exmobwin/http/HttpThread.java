/*
 * Runs one HttpTask's send on its own thread, passing the network type fixed at construction.
 */
package com.tencent.exmobwin.http;

/**
 * 发送http请求的线程
 */
class HttpThread extends Thread {

	private final HttpTask task;
	private final int netType;

	HttpThread(HttpTask task, int netType) {
		this.task = task;
		this.netType = netType;
	}

	@Override
	public void run() {
		task.send(netType);
	}
}
