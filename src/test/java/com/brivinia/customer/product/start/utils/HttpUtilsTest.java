/*
 * Tests the HTTP helpers against an in-process echo server started once for the class. Each answer
 * lists the method, raw URI, Content-Type and body, so a test can check exactly what was sent.
 * RestTemplateUtilsTest reuses echoServer.
 */
package com.brivinia.customer.product.start.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.brivinia.customer.product.start.TomcatWebTest;
import com.sun.net.httpserver.HttpServer;

public class HttpUtilsTest {

	/**
	 * Shared by all tests: started in start and stopped in stop.
	 */
	static HttpServer server;
	static String base;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Answers "METHOD rawURI Content-Type body" as UTF-8 text; paths under /fail answer 500.
	 */
	static HttpServer echoServer() throws IOException {
		HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		echo.createContext("/", exchange -> {
			// Headers lookups are case-insensitive, and a missing Content-Type prints as "null",
			// which is why GET answers end in "null ".
			byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().toString() + " "
					+ exchange.getRequestHeaders().getFirst("Content-type") + " "
					+ IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
			// Paths under /fail still get the echo body, but with status 500.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/fail") ? 500 : 200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		echo.start();
		return echo;
	}

	@BeforeClass
	public static void start() throws IOException {
		server = echoServer();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void getAsStringEncodesOnlyChineseUrls() throws IOException {
		// Chinese and the space are percent-encoded as UTF-8 in both path and query while '&', '='
		// and '+' stay as given; a closed port gives "" instead of an exception.
		assertEquals("GET /%E4%B8%AD%E6%96%87%20a.txt null ", HttpUtils.getAsString(base + "/中文 a.txt"));
		assertEquals("GET /%E4%B8%AD?q=%E6%96%87&r=1 null ", HttpUtils.getAsString(base + "/中?q=文&r=1"));
		assertEquals("GET /plain?q=a+b null ", HttpUtils.getAsString(base + "/plain?q=a+b"));
		assertEquals("", HttpUtils.getAsString("http://127.0.0.1:" + TomcatWebTest.freePort() + "/"));
	}

	@Test
	public void getAndSaveWritesTheBodyOrReportsFailure() throws IOException {
		File file = tmp.newFile();
		assertTrue(HttpUtils.getAndSave(base + "/file", file));
		assertEquals("GET /file null ", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// A 500 answer makes getAndSave return false.
		assertFalse(HttpUtils.getAndSave(base + "/fail", tmp.newFile()));
	}

	@Test
	public void postSendsJsonAndReturnsEmptyOnErrorStatus() {
		// post sends the body as UTF-8 with Content-Type application/json, and gives "" for an
		// error status.
		assertEquals("POST /api application/json {\"a\":\"中\"}", HttpUtils.post(base + "/api", "{\"a\":\"中\"}"));
		assertEquals("", HttpUtils.post(base + "/fail", "{}"));
	}

	@Test
	public void writeSendsTextAsUtf8() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// write is an instance method, so the test builds an HttpUtils.
		new HttpUtils().write(out, "写入 text");
		assertEquals("写入 text", new String(out.toByteArray(), StandardCharsets.UTF_8));
	}
}
