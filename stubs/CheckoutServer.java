/*
 * Stand-in for the outside servers that can't be had here: the checkout server (the find-url
 * auth step, the cart landing step and the checkout page) and the photo upload server. One small
 * in-memory server on the JDK's com.sun.net.httpserver and org.json, for the tests and the example.
 *
 *   java -cp ANDROID_ALL_JAR stubs/CheckoutServer.java PORT [UPLOAD_LIMIT] [HMAC_KEY]
 *
 * Paths: POST /auth (find-url), POST /landing (cart), GET /checkout/ID (page),
 * POST /upload?name=NAME (photo bytes), GET /photos/ID/NAME (the same bytes).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CheckoutServer {

	/** The key that the library signs its find-url request with by default. */
	public static final String DEFAULT_KEY = "YOUR_HMAC_KEY";

	private final HttpServer mServer;
	private final String mKey;
	private final int mUploadLimit;
	private final Set<String> mOpenTokens = ConcurrentHashMap.newKeySet();
	private final Map<String, JSONObject> mCarts = new ConcurrentHashMap<>();
	private final Map<String, byte[]> mPhotos = new ConcurrentHashMap<>();
	private final AtomicInteger mNextId = new AtomicInteger();

	/** Port 0 takes a free one. */
	public CheckoutServer(int port, int uploadLimit, String key) throws IOException {
		mKey = key;
		mUploadLimit = uploadLimit;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/auth", this::auth);
		mServer.createContext("/landing", this::landing);
		mServer.createContext("/checkout/", this::checkoutPage);
		mServer.createContext("/upload", this::upload);
		mServer.createContext("/photos/", this::photo);
		mServer.start();
	}

	public String baseUrl() {
		return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		CheckoutServer server = new CheckoutServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				args.length > 1 ? Integer.parseInt(args[1]) : 20, args.length > 2 ? args[2] : DEFAULT_KEY);
		System.out.println(server.baseUrl());
	}

	/** Checks atkn, the Base64 HMAC-SHA1 of affId + "+" + act, and hands out a fresh token. */
	private void auth(HttpExchange exchange) throws IOException {
		JSONObject request = readJson(exchange);
		if (request == null)
			return;
		Map<String, Object> reply = new LinkedHashMap<>();
		if (sign(request.opt("affId") + "+" + request.opt("act")).equals(request.opt("atkn"))) {
			String token = UUID.randomUUID().toString();
			mOpenTokens.add(token);
			reply.put("landingUrl", baseUrl() + "/landing");
			reply.put("token", token);
			reply.put("template", "photo");
			reply.put("uploadLimit", String.valueOf(mUploadLimit));
			reply.put("err", "");
		} else {
			reply.put("landingUrl", "");
			reply.put("token", "");
			reply.put("template", "");
			reply.put("uploadLimit", "0");
			reply.put("err", "401");
		}
		send(exchange, 200, "application/json", new JSONObject(reply).toString());
	}

	/** Keeps the cart for a token it issued and spends that token; any other token gets 1007. */
	private void landing(HttpExchange exchange) throws IOException {
		JSONObject request = readJson(exchange);
		if (request == null)
			return;
		Map<String, Object> reply = new LinkedHashMap<>();
		if (mOpenTokens.remove(request.optString("token"))) {
			String id = String.valueOf(mNextId.incrementAndGet());
			mCarts.put(id, request);
			exchange.getResponseHeaders().add("Set-Cookie", "cart=" + id + "; Path=/");
			reply.put("status", "SUCCESS");
			reply.put("entity", baseUrl() + "/checkout/" + id);
		} else {
			reply.put("errorCode", "1007");
			reply.put("errorMessage", "Token is unknown or already used.");
		}
		send(exchange, 200, "application/json", new JSONObject(reply).toString());
	}

	private void checkoutPage(HttpExchange exchange) throws IOException {
		JSONObject cart = mCarts.get(exchange.getRequestURI().getPath().substring("/checkout/".length()));
		if (cart == null) {
			send(exchange, 404, "text/plain", "No such cart");
			return;
		}
		StringBuilder html = new StringBuilder("<html><body><h1>Checkout</h1><ul>");
		JSONArray images = cart.optJSONArray("images");
		for (int i = 0; images != null && i < images.length(); i++)
			html.append("<li><img src=\"").append(escape(images.opt(i))).append("\"></li>");
		html.append("</ul>");
		JSONObject customer = cart.optJSONObject("customer");
		if (customer != null) {
			html.append("<p>").append(escape(customer.opt("firstName"))).append(' ').append(escape(customer.opt("lastName")))
					.append(", ").append(escape(customer.opt("email"))).append(", ").append(escape(customer.opt("phone"))).append("</p>");
		}
		send(exchange, 200, "text/html", html.append("</body></html>").toString());
	}

	/** Keeps the photo's bytes and answers the URL that reads them back. */
	private void upload(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		if (!"POST".equals(exchange.getRequestMethod()) || query == null || !query.startsWith("name=")) {
			send(exchange, 400, "text/plain", "POST the photo with ?name=");
			return;
		}
		String name = URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8);
		String path = mNextId.incrementAndGet() + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8);
		mPhotos.put(path, exchange.getRequestBody().readAllBytes());
		send(exchange, 200, "text/plain", baseUrl() + "/photos/" + path);
	}

	private void photo(HttpExchange exchange) throws IOException {
		byte[] bytes = mPhotos.get(exchange.getRequestURI().getRawPath().substring("/photos/".length()));
		if (bytes == null)
			send(exchange, 404, "text/plain", "No such photo");
		else
			send(exchange, 200, "application/octet-stream", bytes);
	}

	private String sign(String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(mKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A POSTed JSON object, or null after answering 400. */
	private JSONObject readJson(HttpExchange exchange) throws IOException {
		try {
			JSONObject value = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if ("POST".equals(exchange.getRequestMethod()))
				return value;
		} catch (JSONException e) {
			// answered below
		}
		send(exchange, 400, "text/plain", "POST a JSON object");
		return null;
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		send(exchange, status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String escape(Object text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
