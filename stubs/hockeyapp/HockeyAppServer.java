// Stand-in for HockeyApp's crash API on loopback: takes POST /api/2/apps/APP_ID/crashes,
// keeps and prints each crash log (the form field "raw") and answers 201.
// Start: java -cp target/classes hockeyapp.HockeyAppServer PORT
package hockeyapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HockeyAppServer {

	public final List<String> crashes = new CopyOnWriteArrayList<String>();
	private final HttpServer server;

	public HockeyAppServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/2/apps/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/2/apps/stand-in/crashes";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 404;
		if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().endsWith("/crashes")) {
			// Only the raw field is kept; HockeyApp's crash API also takes userID, contact and
			// description.
			for (String field : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
				if (field.startsWith("raw=")) {
					String raw = URLDecoder.decode(field.substring(4), "UTF-8");
					crashes.add(raw);
					System.out.println("HockeyApp stand-in got a crash:\n" + raw);
					status = 201;
				}
			}
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		System.out.println("HockeyApp stand-in at " + new HockeyAppServer(Integer.parseInt(args[0])).url());
	}
}
