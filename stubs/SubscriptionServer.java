/*
 * STAND-IN for the outside subscription server that SubscriptionCanvas asks (the descriptor's
 * MRC-VerifyUrl). It is not the real server: it listens on a port of this machine, given on its
 * command line, and answers every verify request with "0", so the check always refuses.
 * Start: java -cp target/classes SubscriptionServer 8123
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class SubscriptionServer implements HttpHandler {

	/** Query string of the last request, as the client sent it. */
	public static volatile String lastQuery;

	/** Starts the server on the loopback address and the given port. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new SubscriptionServer());
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		lastQuery = exchange.getRequestURI().getRawQuery();
		System.out.println("verify request: " + exchange.getRequestURI());
		byte[] answer = "0".getBytes("US-ASCII");
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
		System.out.println("subscription stand-in refusing on port " + args[0]);
	}
}
