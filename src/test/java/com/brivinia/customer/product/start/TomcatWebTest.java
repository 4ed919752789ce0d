/*
 * Integration tests that start the server in-process, configure it only through system properties,
 * and fetch pages over real sockets. Each test sets its properties before the server starts, and
 * clearProperties resets them after every test. runAndFetch starts plain HTTP on a free port on a
 * daemon thread and hands the fetched body back through a future. The HTTPS test generates its own
 * keystore with keytool and polls until the connector accepts. The last test checks that starting
 * HTTPS without a port fails, and that the logged property dump masks secret values and shortens
 * long ones.
 */
package com.brivinia.customer.product.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TomcatWebTest {

	/**
	 * Every key that any test sets must be listed here, or it stays set for later tests in the
	 * same JVM.
	 */
	private static final String[] PROPERTIES = { "tomcatBaseDir", "webappPath", "contextPath", "tomcatPort",
			"spring.profiles.active", "https.port", "keystore.password", "keystore.alias", "test.PassWord",
			"test.long" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clearProperties() {
		// System properties are JVM-wide and the tests never stop the servers they start, so this
		// loop is the only reset between tests.
		for (String key : PROPERTIES) {
			System.clearProperty(key);
		}
	}

	public static int freePort() throws IOException {
		// Port 0 lets the OS choose a free port; the socket is closed on return so the server can
		// bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static String get(HttpURLConnection connection) throws IOException {
		connection.setReadTimeout(10000);
		// The header must be set before getResponseCode sends the request; setting it on an
		// already connected connection throws IllegalStateException.
		connection.setRequestProperty("X-Forwarded-For", "203.0.113.9");
		// Any status other than 200 fails the calling test here, before the body is read.
		assertEquals(200, connection.getResponseCode());
		return IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
	}

	static String index() throws IOException {
		// The path is relative to the working directory, so the tests expect to run from the
		// project root; this file is the expected body for both "/" and "/index.html".
		return new String(Files.readAllBytes(new File("src/main/webapp/index.html").toPath()), StandardCharsets.UTF_8);
	}

	/** run(Callable) blocks until shutdown, so it runs on a daemon thread; the callable fetches a page. */
	String runAndFetch(String path) throws Exception {
		int port = freePort();
		System.setProperty("tomcatPort", String.valueOf(port));
		CompletableFuture<String> body = new CompletableFuture<>();
		// The callable completes the future with the body or with the thrown error, so a failed
		// fetch surfaces from body.get as an ExecutionException.
		Thread server = new Thread(() -> TomcatWeb.run(() -> {
			try {
				return body.complete(get((HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection()));
			} catch (Throwable e) {
				return body.completeExceptionally(e);
			}
		}));
		// As a daemon, the thread that run blocks does not keep the JVM alive after the tests end.
		server.setDaemon(true);
		server.start();
		return body.get(60, TimeUnit.SECONDS);
	}

	@Test
	public void httpStartServesWebappAndLogsForwardedFor() throws Exception {
		File base = tmp.newFolder("base");
		File webapp = tmp.newFolder("webapp");
		Files.write(new File(webapp, "hello.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		System.setProperty("tomcatBaseDir", base.getPath());
		System.setProperty("webappPath", webapp.getPath());
		// With contextPath "/app", the file webapp/hello.txt is served at "/app/hello.txt".
		System.setProperty("contextPath", "/app");

		assertEquals("hello", runAndFetch("/app/hello.txt"));
		// The access log is buffered and flushed by Tomcat's background thread.
		File logs = new File(base, "logs");
		// Polls up to 60 times at 500 ms, about 30 seconds, before failing.
		for (int i = 0; i < 60; i++) {
			File[] files = logs.listFiles();
			if (files != null && files.length > 0) {
				// Only the first file in the logs folder is read, so the request line must land in
				// that file.
				String log = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
				if (log.contains("GET /app/hello.txt")) {
					// The line must start with the X-Forwarded-For value that get sends, not with
					// the socket peer 127.0.0.1.
					assertTrue(log, log.startsWith("203.0.113.9 "));
					return;
				}
			}
			Thread.sleep(500);
		}
		fail("no access log line under " + logs);
	}

	@Test
	public void defaultWebappIsResolvedAgainstWorkingDirectoryWhenBaseDirIsGiven() throws Exception {
		System.setProperty("tomcatBaseDir", tmp.newFolder("base").getPath());
		// Only the base dir is set, yet src/main/webapp/index.html must be served at the root, so
		// the default webapp path resolves against the working directory and not against the base
		// dir.
		assertEquals(index(), runAndFetch("/index.html"));
	}

	@Test
	public void httpsStartServesHttpsAndHttp() throws Exception {
		// The keystore goes next to the compiled test classes; deleting it first keeps keytool
		// from failing on an alias left by an earlier run.
		File keystore = new File(TomcatWebTest.class.getResource("/").getPath(), "keystore");
		keystore.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "web", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "JKS",
				"-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret").start();
		// A non-zero keytool exit stops the test before any server is started.
		assertEquals(0, keytool.waitFor());
		File base = tmp.newFolder("base");
		int httpsPort = freePort();
		int httpPort = freePort();
		System.setProperty("tomcatBaseDir", base.getPath());
		System.setProperty("https.port", String.valueOf(httpsPort));
		System.setProperty("tomcatPort", String.valueOf(httpPort));
		System.setProperty("keystore.password", "secret");
		System.setProperty("keystore.alias", "web");
		// No callable is passed, so the test cannot tell when the server is ready and polls
		// instead.
		Thread server = new Thread(TomcatWeb::runWithHttps);
		server.setDaemon(true);
		server.start();

		// The generated keystore doubles as the trust store, so the client trusts exactly the
		// self-signed key; its CN=localhost matches the host "localhost" in the HTTPS URL.
		KeyStore trusted = KeyStore.getInstance("JKS");
		trusted.load(Files.newInputStream(keystore.toPath()), "secret".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, trust.getTrustManagers(), null);
		String index = index();
		// Only ConnectException is retried, up to 121 tries at 500 ms, about 60 seconds; any other
		// failure ends the test at once.
		for (int i = 0; ; i++) {
			try {
				HttpsURLConnection https = (HttpsURLConnection) new URL("https://localhost:" + httpsPort + "/")
						.openConnection();
				https.setSSLSocketFactory(ssl.getSocketFactory());
				assertEquals(index, get(https));
				break;
			} catch (ConnectException e) {
				if (i == 120) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
		assertEquals(index, get((HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/").openConnection()));
		// The work/Tomcat directory under the base dir shows the server used the configured base
		// dir.
		assertTrue(new File(base, "work/Tomcat").isDirectory());
	}

	@Test
	public void httpsStartWithoutPortFailsAndLogsPropertiesMasked() {
		// new char[300] holds 300 '\0' chars, which replace turns into 300 'x'.
		String longValue = new String(new char[300]).replace('\0', 'x');
		System.setProperty("test.PassWord", "topsecret");
		System.setProperty("test.long", longValue);
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			// https.port is unset, since clearProperties ran after the earlier tests, so the call
			// must throw a RuntimeException whose message names https.port.
			TomcatWeb.runWithHttps();
			fail("started without https.port");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("https.port"));
		} finally {
			// Restored in finally so a failed assertion cannot leave System.err redirected for
			// later tests.
			System.setErr(err);
		}
		String log = new String(captured.toByteArray());
		assertTrue(log.contains("test.PassWord=******"));
		assertFalse(log.contains("topsecret"));
		// Worked example: the 300-char value is logged as its first 128 chars followed by "..."
		// and then the line separator.
		assertTrue(log.contains("test.long=" + longValue.substring(0, 128) + "..." + System.lineSeparator()));
	}
}
