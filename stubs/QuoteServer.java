/*
 * Stand-in for the exchange's quote server, which cannot be reached from here. It answers
 * GET /data/<code>.csv with the file <code>.csv from the folder given on its command line, and
 * 404 when there is none. The program keeps its own URL; the JVM's proxy settings send it here:
 *   java stubs/QuoteServer.java <port> <folder>
 *   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> -cp target/classes Stock
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

public class QuoteServer {
	public static void main(String[] args) throws IOException {
		Path folder = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/data/", exchange -> {
			Path file = folder.resolve(Path.of(exchange.getRequestURI().getPath()).getFileName());
			if (Files.isRegularFile(file)) {
				byte[] body = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
	}
}
