// Stand-in for the two hosts that the main methods of HttpUtils and ZipUtils name, so that they run on
// this machine (see README). GET is files.example: it serves the file at the request's path under
// FOLDER, 404 when there is none. POST /api/deploy/ is a plain stand-in for control.example's deploy
// control server, which is not rebuilt: it answers 200 with a text that carries the body it received.
// Run: java stubs/ExampleHosts.java FOLDER [PORT]   (port 80 by default)
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;

public class ExampleHosts {

	public static void main(String[] args) throws IOException {
		Path folder = Paths.get(args[0]).toAbsolutePath().normalize();
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			Path file = folder.resolve(path.substring(1)).normalize();
			int status = 200;
			byte[] answer;
			if ("POST".equals(exchange.getRequestMethod()) && "/api/deploy/".equals(path)) {
				answer = ("deploy stand-in received: " + new String(exchange.getRequestBody().readAllBytes(),
						StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			} else if ("GET".equals(exchange.getRequestMethod()) && file.startsWith(folder) && Files.isRegularFile(file)) {
				answer = Files.readAllBytes(file);
			} else {
				status = 404;
				answer = ("not found: " + path).getBytes(StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		System.out.println("ExampleHosts: serving " + folder + " on 127.0.0.1:" + port);
	}
}
