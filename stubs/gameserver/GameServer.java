// Stand-in for the game's server, which is not rebuilt here: an HTTPS server on 127.0.0.1 with the
// key pair the app's bundled keystore trusts. It reverses the body encoding of the protocol
// (Base64), checks each request's signature, keeps players, tokens, passphrases and sessions (the
// player_session_id cookie) in memory, and answers what the SDK reads on the token, session,
// status, credential, log-settings, temporary-token, push-token and payment paths. Other paths
// keep what is written to them and return it on a read, and otherwise answer with JSON describing
// the request. Bodies of answers are encoded, but on /v1/token/, /v2/token/ and /v1/session/.
package gameserver;

import com.android.vending.billing.StoreBillingService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameServer implements HttpHandler {
	/** The port of the manifest's SERVER_URL. */
	public static final int PORT = 18443;
	private static final char[] PASSWORD = "sakasho".toCharArray();
	private static GameServer shared;

	/** One request as received: method, path with query, headers and the decoded body. */
	public static final class Received {
		public final String method;
		public final String path;
		public final Map<String, String> headers;
		public final String body;

		Received(String method, String path, Map<String, String> headers, String body) {
			this.method = method;
			this.path = path;
			this.headers = headers;
			this.body = body;
		}
	}

	private static final class Player {
		final int id;
		final String token;
		final String gameId;
		final Set<String> deviceTokens = new HashSet<String>();

		Player(int id, String token, String gameId) {
			this.id = id;
			this.token = token;
			this.gameId = gameId;
		}
	}

	private final HttpsServer server;
	/** Every request received, oldest first. */
	public final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
	/** The max-age of the Cache-Control header on the answers to GET requests. */
	public volatile int cacheMaxAge = 60;
	/** Whether sessions outlive the request that opened them. */
	public volatile boolean keepsSessions = true;
	private final Map<Integer, Player> players = new HashMap<Integer, Player>();
	private final Map<String, Player> playersByToken = new HashMap<String, Player>();
	private final Map<String, Player> playersByMobageUser = new HashMap<String, Player>();
	private final Map<String, Player> sessions = new HashMap<String, Player>();
	private final Map<String, Player> passphrases = new HashMap<String, Player>();
	private final Map<String, String> credentials = new HashMap<String, String>();
	private final Map<String, JSONObject> transactions = new HashMap<String, JSONObject>();
	private final Map<String, Object> stored = new HashMap<String, Object>();
	private int nextId = 1;

	public GameServer(int port, String keyStoreResource) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = GameServer.class.getResourceAsStream(keyStoreResource);
		try {
			keyStore.load(in, PASSWORD);
		} finally {
			in.close();
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		keys.init(keyStore, PASSWORD);
		final SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls) {
			@Override
			public void configure(HttpsParameters params) {
				// An RSA key exchange, so that the client's trust check sees the auth type "RSA".
				SSLParameters ssl = tls.getDefaultSSLParameters();
				ssl.setProtocols(new String[] {"TLSv1.2"});
				ssl.setCipherSuites(new String[] {"TLS_RSA_WITH_AES_128_GCM_SHA256"});
				params.setSSLParameters(ssl);
			}
		});
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "game-server");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
	}

	/** The server on PORT with the key pair the bundled keystore trusts, started once. */
	public static synchronized GameServer shared() throws Exception {
		if (shared == null) {
			shared = new GameServer(PORT, "/sakasho-server.p12");
		}
		return shared;
	}

	public void stop() {
		server.stop(0);
	}

	/** Puts content on a path, as the game's operators do; reads of the path return it. */
	public synchronized void publish(String path, Object content) {
		stored.put(path, content);
	}

	/** Drops every session, as when they expire. */
	public synchronized void dropSessions() {
		sessions.clear();
	}

	/** The device tokens registered by a player. */
	public synchronized Set<String> deviceTokens(int playerId) {
		return new HashSet<String>(players.get(playerId).deviceTokens);
	}

	/** The requests received on a path (the query left out), oldest first. */
	public List<Received> receivedOn(String path) {
		List<Received> result = new ArrayList<Received>();
		synchronized (received) {
			for (Received request : received) {
				if (request.path.split("\\?")[0].equals(path)) {
					result.add(request);
				}
			}
		}
		return result;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			answer(exchange);
		} catch (Exception e) {
			send(exchange, 500, "{\"error_code\":\"INTERNAL_SERVER_ERROR\"}", null, false);
		} finally {
			exchange.close();
		}
	}

	private void answer(HttpExchange exchange) throws Exception {
		String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
		String method = override != null ? override : exchange.getRequestMethod();
		String path = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();
		String apiPath = query == null ? path : path + "?" + query;
		byte[] body = exchange.getRequestBody().readAllBytes();
		boolean plain = path.startsWith("/v1/token/") || path.startsWith("/v2/token/") || path.startsWith("/v1/session/");
		if (body.length > 0 && !plain) {
			try {
				body = Base64.getDecoder().decode(body);
			} catch (IllegalArgumentException e) {
				send(exchange, 400, error("REQUEST_BODY_NOT_ALLOWED", "The body is not encoded"), null, false);
				return;
			}
		}
		String text = new String(body, StandardCharsets.UTF_8);
		Map<String, String> headers = new HashMap<String, String>();
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
			headers.put(header.getKey(), header.getValue().get(0));
		}
		received.add(new Received(method, apiPath, headers, text));

		String signature = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
				.digest((method + "\n" + apiPath + "\n" + text).getBytes(StandardCharsets.UTF_8)));
		if (!signature.equals(exchange.getRequestHeaders().getFirst("X-Sakasho-Request-Signature"))) {
			send(exchange, 400, error("REQUEST_PARAMETER_NOT_ALLOWED", "Bad request signature"), null, false);
			return;
		}
		String gameId = exchange.getRequestHeaders().getFirst("X-Sakasho-Gameid");
		if (gameId == null) {
			send(exchange, 400, error("REQUEST_PARAMETER_NOT_ALLOWED", "No game id"), null, false);
			return;
		}
		JSONObject json;
		try {
			json = text.startsWith("[") ? new JSONObject().put("items", new JSONArray(text))
					: text.length() > 0 ? new JSONObject(text) : new JSONObject();
		} catch (JSONException e) {
			send(exchange, 400, error("REQUEST_BODY_NOT_ALLOWED", "The body is not JSON"), null, false);
			return;
		}
		String perPage = parse(query).get("ipp");
		if (perPage != null && Integer.parseInt(perPage) > 100) {
			send(exchange, 400, error("REQUEST_PARAMETER_NOT_ALLOWED", "ipp is over 100"), null, false);
			return;
		}
		String cdrfToken = exchange.getRequestHeaders().getFirst("X-Sakasho-CDRFToken");
		if (cdrfToken != null && !cdrfToken.matches("[\\w-]+\\.[\\w-]+\\.[\\w-]*")) {
			send(exchange, 400, error("JWT_DECODE_ERROR", "The CDRF token is not a JWT"), null, false);
			return;
		}
		String cookie = null;
		Object result;
		synchronized (this) {
			Player player = sessions.get(sessionOf(exchange.getRequestHeaders().getFirst("Cookie")));
			boolean open = plain || path.equals("/v1/sss_token/game_temporary_token");
			if (player == null && !open) {
				send(exchange, 401, error("SESSION_NOT_FOUND", null), null, false);
				return;
			}
			String activeGameId = exchange.getRequestHeaders().getFirst("X-Sakasho-Active-Gameid");
			if (activeGameId == null) {
				activeGameId = gameId;
			}
			if (path.equals("/v1/token/player")) {
				Player created = newPlayer(activeGameId);
				result = new JSONObject().put("player_id", created.id).put("player_token", created.token)
						.put("active_game_id", created.gameId);
			} else if (path.equals("/v2/token/session")) {
				JSONArray tokens = json.optJSONArray("player_tokens");
				if (tokens == null || tokens.length() == 0) {
					send(exchange, 404, error("PLAYER_NOT_FOUND", null), null, false);
					return;
				}
				Player known = null;
				for (int i = 0; i < tokens.length() && known == null; i++) {
					known = playersByToken.get(tokens.getJSONObject(i).optString("player_token"));
				}
				if (known == null) {
					JSONObject refused = error("INVALID_PLAYER_TOKEN", null);
					refused.getJSONObject("error_detail").put("active_game_id", tokens.getJSONObject(0).optString("game_id"));
					send(exchange, 400, refused, null, false);
					return;
				}
				cookie = newSession(known);
				result = new JSONObject().put("player_id", known.id).put("active_game_id", known.gameId)
						.put("setting", new JSONObject().put("android_gms_sender_id", "sender-" + known.gameId)
								.put("android_game_base64_encoded_public_key", StoreBillingService.publicKey()));
			} else if (path.equals("/v1/token/passphrase")) {
				Player owner = passphrases.get(json.optString("passphrase"));
				if (owner == null) {
					send(exchange, 404, error("PLAYER_NOT_FOUND", null), null, false);
					return;
				}
				result = new JSONObject().put("player_id", owner.id).put("player_token", owner.token)
						.put("active_game_id", owner.gameId);
			} else if (path.equals("/v1/session/temporary_credential")) {
				String credential = UUID.randomUUID().toString();
				String requestSession = UUID.randomUUID().toString();
				credentials.put(credential, requestSession);
				result = new JSONObject().put("temporary_credential", credential).put("request_token_session_id", requestSession);
			} else if (path.equals("/v1/session/session")) {
				String credential = json.optString("temporary_credential");
				String verifier = json.optString("oauth_verifier");
				if (!json.optString("request_token_session_id").equals(credentials.remove(credential))
						|| !verifier.endsWith(":" + credential)) {
					send(exchange, 401, error("SESSION_NOT_FOUND", "The verifier does not match"), null, false);
					return;
				}
				String user = verifier.substring(0, verifier.length() - credential.length() - 1);
				Player known = playersByMobageUser.get(user);
				if (known == null) {
					known = newPlayer(gameId);
					playersByMobageUser.put(user, known);
				}
				cookie = newSession(known);
				result = new JSONObject().put("player_id", known.id);
			} else if (path.equals("/v1/status")) {
				result = new JSONObject().put("is_created", 1).put("player_id", player.id).put("active_game_id", player.gameId);
			} else if (path.equals("/v2/passphrase")) {
				String passphrase = UUID.randomUUID().toString().substring(0, 8);
				passphrases.put(passphrase, player);
				result = new JSONObject().put("passphrase", passphrase);
			} else if (path.equals("/v1/sss_token/temporary_token")) {
				result = new JSONObject().put("sss_temporary_token", UUID.randomUUID().toString());
			} else if (path.equals("/v1/sss_token/game_temporary_token")) {
				result = new JSONObject().put("game_temporary_token", UUID.randomUUID().toString());
			} else if (path.equals("/v1/log/settings") && !stored.containsKey(path)) {
				result = new JSONObject().put("verbosity", 3)
						.put("verbosity_map", new JSONObject().put("error", 1).put("info", 3).put("debug", 5).put("event", 100));
			} else if (path.startsWith("/v1/push_notification/device_token")) {
				if (method.equals("DELETE")) {
					player.deviceTokens.remove(URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8"));
				} else {
					player.deviceTokens.add(json.getString("device_token"));
				}
				result = describe(method, path, query, text, headers, player);
			} else if (path.startsWith("/v2/payment/product/")) {
				int id = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
				result = new JSONObject().put("product", product(id, parse(query)));
			} else if (path.equals("/v2/payment/products") || path.equals("/v1/payment/products")) {
				Map<String, String> params = parse(query);
				int page = Integer.parseInt(params.get("page"));
				int ipp = Integer.parseInt(params.get("ipp"));
				JSONArray products = new JSONArray();
				for (int id = (page - 1) * ipp + 1; id <= page * ipp; id++) {
					products.put(product(id, params));
				}
				result = new JSONObject().put("products", products);
			} else if (path.equals("/v2/payment/transaction")) {
				String id = "tx-" + nextId++;
				transactions.put(id, new JSONObject(text).put("transaction_id", id).put("state", 1).put("player_id", player.id));
				result = new JSONObject().put("transaction_id", id);
			} else if (path.startsWith("/v2/payment/transaction/")) {
				String[] parts = path.split("/");
				JSONObject transaction = transactions.get(URLDecoder.decode(parts[4], "UTF-8"));
				if (transaction == null) {
					send(exchange, 404, error("TRANSACTION_NOT_FOUND", null), null, false);
					return;
				}
				if (transaction.getInt("state") == 2) {
					send(exchange, 409, error("TRANSACTION_ALREADY_CLOSED", null), null, false);
					return;
				}
				if (parts.length == 5) {
					transaction.put("state", json.getInt("state"));
					result = transaction;
				} else {
					JSONObject iab = json.getJSONObject("iab");
					if (!signedByStore(iab.getString("receipt"), iab.getString("signature"))) {
						send(exchange, 400, error("RECEIPT_INVALID", null), null, false);
						return;
					}
					transaction.put("state", 2);
					result = new JSONObject().put("transaction_id", transaction.getString("transaction_id"))
							.put("product_id", transaction.getInt("product_id"))
							.put("inventory_ids", inventory(transaction.optInt("quantity", 1)))
							.put("recovery", json.optBoolean("recovery"));
				}
			} else if (path.equals("/v1/payment/purchase")) {
				if (json.getInt("quantity") <= 0) {
					send(exchange, 400, error("QUANTITY_INVALID", null), null, false);
					return;
				}
				result = new JSONObject().put("product_id", json.getInt("product_id"))
						.put("inventory_ids", inventory(json.getInt("quantity")));
			} else {
				result = keep(method, path, query, text, headers, player);
			}
		}
		send(exchange, 200, result, cookie, !plain);
	}

	private Object keep(String method, String path, String query, String text, Map<String, String> headers, Player player)
			throws JSONException, IOException {
		if (method.equals("GET") && stored.containsKey(path)) {
			return stored.get(path);
		}
		if (method.equals("DELETE")) {
			stored.remove(path);
		} else if (!method.equals("GET")) {
			Object value = text.startsWith("{") ? new JSONObject(text) : text;
			Object old = stored.get(path);
			if (method.equals("PATCH") && old instanceof JSONObject && value instanceof JSONObject) {
				for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
					String key = keys.next();
					((JSONObject) old).put(key, ((JSONObject) value).get(key));
				}
			} else {
				stored.put(path, value);
			}
		}
		return describe(method, path, query, text, headers, player);
	}

	private static JSONObject describe(String method, String path, String query, String text, Map<String, String> headers,
			Player player) throws JSONException, IOException {
		JSONObject sent = new JSONObject();
		for (Map.Entry<String, String> header : headers.entrySet()) {
			String name = header.getKey().toLowerCase();
			if (name.startsWith("x-sakasho") || name.equals("user-agent")) {
				sent.put(name, header.getValue());
			}
		}
		return new JSONObject().put("method", method).put("path", path).put("query", new JSONObject(parse(query)))
				.put("body", text.startsWith("{") ? new JSONObject(text) : text.startsWith("[") ? new JSONArray(text) : text)
				.put("headers", sent).put("player_id", player == null ? JSONObject.NULL : player.id);
	}

	private Player newPlayer(String gameId) {
		Player player = new Player(nextId++, UUID.randomUUID().toString(), gameId);
		players.put(player.id, player);
		playersByToken.put(player.token, player);
		return player;
	}

	private String newSession(Player player) {
		String id = UUID.randomUUID().toString();
		if (keepsSessions) {
			sessions.put(id, player);
		}
		return id;
	}

	private JSONArray inventory(int quantity) {
		JSONArray ids = new JSONArray();
		for (int i = 0; i < quantity; i++) {
			ids.put(nextId++);
		}
		return ids;
	}

	private static JSONObject product(int id, Map<String, String> params) throws JSONException {
		return new JSONObject().put("product_id", id).put("platform_product_id", "sku_" + id)
				.put("currency_id", params.get("currency_id")).put("type", params.get("type"));
	}

	private static boolean signedByStore(String receipt, String signature) {
		try {
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.getDecoder().decode(StoreBillingService.publicKey()))));
			check.update(receipt.getBytes(StandardCharsets.UTF_8));
			return check.verify(Base64.getDecoder().decode(signature));
		} catch (Exception e) {
			return false;
		}
	}

	private static String sessionOf(String cookies) {
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals("player_session_id")) {
					return pair[1];
				}
			}
		}
		return null;
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] parts = pair.split("=", 2);
				params.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
			}
		}
		return params;
	}

	private static JSONObject error(String code, String message) throws JSONException {
		JSONObject detail = new JSONObject();
		if (message != null) {
			detail.put("message", message);
		}
		return new JSONObject().put("error_code", code).put("error_detail", detail);
	}

	private void send(HttpExchange exchange, int status, Object body, String cookie, boolean encoded) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		if (encoded && status == 200) {
			bytes = Base64.getEncoder().encode(bytes);
		}
		if (cookie != null) {
			exchange.getResponseHeaders().add("Set-Cookie", "player_session_id=" + cookie + "; Path=/");
		}
		if (status == 200) {
			exchange.getResponseHeaders().add("Cache-Control", "max-age=" + cacheMaxAge);
		}
		exchange.getResponseHeaders().add("Content-Type", encoded && status == 200 ? "application/octet-stream" : "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
