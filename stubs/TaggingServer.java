// Stand-in for the tagging server, which can't be had here; its language understanding is not rebuilt.
// It answers GET /v1/getEatTag on 127.0.0.1 with the decoded queryStr, appName and userID it got, one per line.
// Start: java stubs/TaggingServer.java PORT
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class TaggingServer {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/v1/getEatTag", exchange -> {
			StringBuilder body = new StringBuilder();
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				body.append(URLDecoder.decode(pair, StandardCharsets.UTF_8)).append('\n');
			}
			byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
	}
}
