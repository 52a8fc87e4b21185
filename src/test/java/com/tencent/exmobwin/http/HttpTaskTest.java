/*
 * Drives HttpTask against a local JDK HttpServer and records each listener callback as a string,
 * to check which outcomes reach onResponse and which reach onFailure, and with what code. The
 * server answers 200 for /ok and 404 for every other path, always with the two-byte body "hi".
 */
package com.tencent.exmobwin.http;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest implements HttpErrorListener {

	private HttpServer server;
	private String base;
	private final List results = new ArrayList();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the real port once the
		// server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			int status = exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404;
			exchange.sendResponseHeaders(status, 2);
			exchange.getResponseBody().write("hi".getBytes());
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Override
	public void onResponse(HttpResponse response, HttpTask task) {
		results.add("response " + response.getStatusLine().getStatusCode());
	}

	@Override
	public void onFailure(int errorCode, HttpTask task) {
		results.add("failure " + errorCode);
	}

	private Object send(String url) {
		results.clear();
		// The listener must have been called exactly once by the time send(1) returns, so the
		// callback happens before send returns.
		new HttpTask(url, false, 1, null, this, null).send(1);
		assertEquals(1, results.size());
		return results.get(0);
	}

	@Test
	public void failureCodesReachTheListener() throws Exception {
		assertEquals("response 200", send(base + "/ok"));
		assertEquals("failure 404", send(base + "/missing"));
		// A non-http scheme gives error code 20; once the server is stopped, a request to its old
		// port gives code 10.
		assertEquals("failure 20", send("ftp://127.0.0.1/file"));
		int port = server.getAddress().getPort();
		server.stop(0);
		assertEquals("failure 10", send("http://127.0.0.1:" + port + "/ok"));
	}
}
