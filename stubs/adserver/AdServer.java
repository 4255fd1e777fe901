// Stand-in for the external ad server, which is not rebuilt here: on 127.0.0.1 it serves the ad
// record set for an app's package as JSON at /json.php?package=..., and the ad icon at /icon.png.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AdServer {
	private final HttpServer server;
	private final Map<String, String> records = new HashMap<String, String>();

	public AdServer(final byte[] icon) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/json.php", exchange -> {
			String json = records.get(parameter(exchange, "package"));
			send(exchange, json == null ? 404 : 200, json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/icon.png", exchange -> send(exchange, 200, icon));
		server.start();
	}

	/** The address for ExternalAdJSON.URL. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/json.php";
	}

	public String getIconUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png";
	}

	public void setRecord(String packageName, String json) {
		records.put(packageName, json);
	}

	public void stop() {
		server.stop(0);
	}

	private static String parameter(HttpExchange exchange, String name) {
		String query = exchange.getRequestURI().getQuery();
		for (String pair : String.valueOf(query).split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return null;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
