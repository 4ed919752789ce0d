/*
 * Posts a one-entry map through the shared template to the echo server and checks it is sent as
 * application/json with the Chinese value intact.
 */
package com.brivinia.customer.product.start.utils;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Collections;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class RestTemplateUtilsTest {

	@Test
	public void postsMapAsJsonAndReadsStringAnswer() throws IOException {
		HttpServer server = HttpUtilsTest.echoServer();
		try {
			String answer = RestTemplateUtils.rt.postForObject("http://127.0.0.1:" + server.getAddress().getPort()
					+ "/rest", Collections.singletonMap("name", "张三"), String.class);
			assertEquals("POST /rest application/json {\"name\":\"张三\"}", answer);
		} finally {
			// Stopped in finally so a failed assertion does not leave the server bound.
			server.stop(0);
		}
	}
}
