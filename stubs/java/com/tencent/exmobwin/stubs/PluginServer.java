/*
 * Runs an HTTP server on a cached thread pool, and its three contexts route to check, report and
 * jar. The log and reports lists are copy-on-write because handler threads append to them while
 * tests read them. The jar handler reads gate when each request arrives, so holdDownloads must
 * come before the download starts. awaitHalfway needs holdDownloads first and waits up to 20
 * seconds; release or stop then lets held downloads finish.
 */
package com.tencent.exmobwin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tencent.exmobwin.core.PluginCrypto;
import com.tencent.exmobwin.core.PluginManager;
import com.tencent.exmobwin.core.PluginNames;
import com.tencent.exmobwin.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the plugin server, which can't be had: listens on 127.0.0.1 port 80 (stubs/hosts
 * points adv.app.example and plugins.example here). It compares the md5s the SDK sends with the
 * jars it serves (the stand-in plugin jars the build made, in -Dplugin.jars), answers code 0 or
 * code 1 with the jars to fetch, serves them with Content-Length and RANGE (206), and answers the
 * download report with code 0. Bodies go through the SDK's own PluginCrypto both ways.
 */
public class PluginServer {

	public static final String VERSION = "1.0";

	private final HttpServer server;
	private final File jarDir;
	private final Map advertisedMd5 = new HashMap();
	/** What the server did, one line a request: "check 1 [0, 1]", "jar mobwin_banner.jar 0", "report" */
	public final List log = new CopyOnWriteArrayList();
	public final List reports = new CopyOnWriteArrayList();
	private volatile CountDownLatch gate = null;
	private volatile CountDownLatch halfway = null;

	public PluginServer(int port) throws IOException {
		jarDir = new File(System.getProperty("plugin.jars", "target/plugins"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/mobwin_plugin/update", this::check);
		server.createContext("/mobwin_plugin/packageDown", this::report);
		server.createContext("/plugin/", this::jar);
		server.start();
	}

	public static PluginServer start() throws IOException {
		return new PluginServer(80);
	}

	public void stop() {
		release();
		server.stop(0);
	}

	public File jar(int type) {
		return new File(jarDir, PluginNames.names.get(type) + ".jar");
	}

	/** Gives the SDK another md5 than the jar's for this type (a corrupted download). */
	public void advertise(int type, String md5) {
		advertisedMd5.put(type, md5);
	}

	/** Jar downloads stop halfway until release(). */
	public void holdDownloads() {
		halfway = new CountDownLatch(1);
		gate = new CountDownLatch(1);
	}

	public boolean awaitHalfway() throws InterruptedException {
		return halfway.await(20, java.util.concurrent.TimeUnit.SECONDS);
	}

	public void release() {
		if (gate != null) gate.countDown();
	}

	private JSONObject readBody(HttpExchange exchange) throws Exception {
		byte[] body = PluginCrypto.decrypt(FileUtil.readStream(exchange.getRequestBody()));
		return new JSONObject(new String(body, "utf-8"));
	}

	private void answer(HttpExchange exchange, JSONObject json) throws IOException {
		byte[] body = PluginCrypto.encrypt(json.toString().getBytes("utf-8"));
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private void check(HttpExchange exchange) throws IOException {
		try {
			JSONArray local = readBody(exchange).getJSONArray("plugins");
			JSONArray update = new JSONArray();
			List types = new ArrayList();
			for (int i = 0; i < local.length(); i++) {
				JSONObject plugin = local.getJSONObject(i);
				int type = plugin.getInt("type");
				File jar = jar(type);
				String md5 = FileUtil.getFileMd5(jar);
				if (!jar.exists() || md5.equals(plugin.optString("pluginMd5"))) continue;
				String advertised = (String) advertisedMd5.get(type);
				update.put(new JSONObject().put("type", type).put("downUrl", PluginManager.SERVER_URL + jar.getName())
						.put("pluginMd5", advertised != null ? advertised : md5).put("pluginVersion", VERSION));
				types.add(type);
			}
			int code = update.length() == 0 ? 0 : 1;
			log.add("check " + code + " " + types);
			answer(exchange, new JSONObject().put("code", code).put("plugins", update));
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
		}
	}

	private void report(HttpExchange exchange) throws IOException {
		try {
			reports.add(readBody(exchange));
			log.add("report");
			answer(exchange, new JSONObject().put("code", 0));
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
		}
	}

	private void jar(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/plugin/".length());
		File file = new File(jarDir, name);
		if (name.contains("/") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		int from = 0;
		String range = exchange.getRequestHeaders().getFirst("RANGE");
		if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
			from = Integer.parseInt(range.substring(6, range.length() - 1));
		}
		log.add("jar " + name + " " + from);
		exchange.getResponseHeaders().add("Content-Type", "application/java-archive");
		exchange.sendResponseHeaders(from > 0 ? 206 : 200, bytes.length - from);
		OutputStream out = exchange.getResponseBody();
		try {
			CountDownLatch held = gate;
			if (held != null) {
				int half = from + (bytes.length - from) / 2;
				out.write(bytes, from, half - from);
				out.flush();
				halfway.countDown();
				held.await();
				from = half;
			}
			out.write(bytes, from, bytes.length - from);
		} catch (Exception e) {
			// the SDK stopped reading
		}
		exchange.close();
	}
}
