/*
 * Stand-in for the call provider's web service (its servers can't be reached from here): a small
 * HTTP server on this machine that keeps its accounts in memory. It answers the app's commands
 * (projectx_*) in the provider's XML, and serves the web account's login (process.php) and
 * purchase page (main.php).
 *
 * Run on its own: java -cp target/classes callprovider.CallProviderServer [port]
 */
package callprovider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CallProviderServer {

	public static final String SERVICE_PATH = "/myaccount/serverconnect2.php";
	public static final String LOGIN_PATH = "/myaccount/process.php";
	public static final String PURCHASE_PATH = "/mobile/main.php";
	private static final String STARTING_BALANCE = "0.00";
	private static final String SESSION_COOKIE = "PHPSESSID";
	private static final String BAD_CREDENTIALS = error(106, "Invalid username or password", "No account matches these credentials");

	/** Per-minute tariff and connection charge by destination prefix, after the leading 00 or +. */
	private static final String[][] RATES = {
			{ "1", "0.010", "0.00" }, { "44", "0.020", "0.00" }, { "49", "0.030", "0.00" },
			{ "63", "0.150", "0.05" }, { "91", "0.060", "0.02" }, { "234", "0.120", "0.05" } };
	private static final String OTHER_DESTINATIONS_TARIFF = "0.300";
	private static final String OTHER_DESTINATIONS_START = "0.10";
	/** Bundles of minutes by destination prefix: packageid, name, country, productid, description. */
	private static final String[][] PACKAGES = {
			{ "63", "7", "Philippines 100", "608", "ph_100", "100 minutes to the Philippines" },
			{ "91", "9", "India 200", "356", "in_200", "200 minutes to India" } };

	private static class Account {
		final String password;
		final String email;
		BigDecimal balance;
		final Set<String> tokens = new HashSet<String>();

		Account(String password, String email, BigDecimal balance) {
			this.password = password;
			this.email = email;
			this.balance = balance;
		}
	}

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final SecureRandom random = new SecureRandom();
	private final HttpServer server;

	/** Listens on the loopback address; port 0 takes a free one. */
	public CallProviderServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(SERVICE_PATH, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				respond(exchange, 200, answer(form(exchange)), null);
			}
		});
		server.createContext(LOGIN_PATH, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> form = form(exchange);
				String session = openSession(form.get("username"), form.get("password"));
				if (session == null) {
					respond(exchange, 403, "Invalid username or password", null);
				} else {
					respond(exchange, 200, "OK", SESSION_COOKIE + "=" + session + "; Path=/");
				}
			}
		});
		server.createContext(PURCHASE_PATH, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String page = purchasePage(exchange.getRequestHeaders().getFirst("Cookie"));
				respond(exchange, page == null ? 403 : 200, page == null ? "Not logged in" : page, null);
			}
		});
		server.start();
	}

	public static void main(String[] args) throws IOException {
		CallProviderServer server = new CallProviderServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Call provider stand-in at " + server.baseUrl());
		System.out.println("  -Dvoip.webservice.url=" + server.serviceUrl());
		System.out.println("  -Dvoip.login.url=" + server.loginUrl());
		System.out.println("  -Dvoip.buycredits.url=" + server.purchaseUrl());
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String serviceUrl() {
		return baseUrl() + SERVICE_PATH;
	}

	public String loginUrl() {
		return baseUrl() + LOGIN_PATH;
	}

	public String purchaseUrl() {
		return baseUrl() + PURCHASE_PATH;
	}

	/** Makes an account, as projectx_createuser does; false when the name is taken. */
	public synchronized boolean addAccount(String username, String password, String email, String balance) {
		if (accounts.containsKey(username)) {
			return false;
		}
		accounts.put(username, new Account(password, email, new BigDecimal(balance)));
		return true;
	}

	public synchronized String getBalance(String username) {
		return accounts.get(username).balance.toPlainString();
	}

	public synchronized void setBalance(String username, String balance) {
		accounts.get(username).balance = new BigDecimal(balance);
	}

	synchronized String answer(Map<String, String> form) {
		String command = String.valueOf(form.get("command"));
		String username = form.get("username");
		Account account = username == null ? null : accounts.get(username);
		if (command.equals("projectx_checkuser")) {
			if (account != null) {
				return taken(username);
			}
			return response(command, "username", username);
		}
		if (command.equals("projectx_createuser")) {
			if (!addAccount(username, form.get("password"), form.get("email"), STARTING_BALANCE)) {
				return taken(username);
			}
			return response(command, "username", username, "code", String.valueOf(1000 + random.nextInt(9000)));
		}
		if (command.equals("projectx_login")) {
			if (signedIn(username, form.get("password")) == null) {
				return BAD_CREDENTIALS;
			}
			String token = UUID.randomUUID().toString();
			account.tokens.add(token);
			return response(command, "username", username, "email", account.email, "emailverified", "0", "token", token);
		}
		if (!command.equals("projectx_getinfo") && !command.equals("projectx_getcharge")) {
			return error(101, "Unknown command", "The command " + command + " is not served");
		}
		if (account == null || !account.tokens.contains(form.get("token"))) {
			return error(100, "Unknown user", "No session for this user");
		}
		if (signedIn(username, form.get("password")) == null) {
			return BAD_CREDENTIALS;
		}
		if (command.equals("projectx_getinfo")) {
			return response(command, "username", username, "email", account.email,
					"balance", account.balance.toPlainString(), "emailverified", "0");
		}
		return charge(username, account, String.valueOf(form.get("destination")));
	}

	private String charge(String username, Account account, String destination) {
		String number = destination.replaceFirst("^(\\+|00)", "");
		String[] rate = { "", OTHER_DESTINATIONS_TARIFF, OTHER_DESTINATIONS_START };
		for (String[] candidate : RATES) {
			if (number.startsWith(candidate[0]) && candidate[0].length() > rate[0].length()) {
				rate = candidate;
			}
		}
		BigDecimal tariff = new BigDecimal(rate[1]);
		BigDecimal left = account.balance.subtract(new BigDecimal(rate[2])).max(BigDecimal.ZERO);
		// the longest call, in seconds, that the balance pays for
		long maxDuration = left.multiply(BigDecimal.valueOf(60)).divide(tariff, 0, RoundingMode.DOWN).longValue();
		StringBuilder xml = new StringBuilder("<projectx_getcharge_response>");
		xml.append(element("username", username)).append(element("tariff", rate[1]))
				.append(element("tariffstart", rate[2])).append(element("maxduration", String.valueOf(maxDuration)));
		for (String[] bundle : PACKAGES) {
			if (rate[0].equals(bundle[0])) {
				xml.append("<package>").append(element("packageid", bundle[1])).append(element("name", bundle[2]))
						.append(element("country", bundle[3])).append(element("productid", bundle[4]))
						.append(element("description", bundle[5])).append(element("flag", "1")).append("</package>");
			}
		}
		return xml.append("</projectx_getcharge_response>").toString();
	}

	/** The account when the password is its own, else null. */
	private synchronized Account signedIn(String username, String password) {
		Account account = username == null ? null : accounts.get(username);
		return account != null && account.password.equals(password) ? account : null;
	}

	private synchronized String openSession(String username, String password) {
		if (signedIn(username, password) == null) {
			return null;
		}
		String session = UUID.randomUUID().toString().replace("-", "");
		sessions.put(session, username);
		return session;
	}

	private synchronized String purchasePage(String cookies) {
		String username = null;
		for (String cookie : String.valueOf(cookies).split(";\\s*")) {
			if (cookie.startsWith(SESSION_COOKIE + "=")) {
				username = sessions.get(cookie.substring(SESSION_COOKIE.length() + 1));
			}
		}
		if (username == null) {
			return null;
		}
		return "<html><body><h1>Buy credits</h1><p>Account: " + escape(username) + "</p><p>Balance: "
				+ accounts.get(username).balance.toPlainString() + "</p></body></html>";
	}

	private static String taken(String username) {
		return error(105, "User already exists", "The username " + username + " is taken");
	}

	private static String response(String command, String... fields) {
		StringBuilder xml = new StringBuilder("<" + command + "_response>");
		for (int i = 0; i < fields.length; i += 2) {
			xml.append(element(fields[i], fields[i + 1]));
		}
		return xml.append("</").append(command).append("_response>").toString();
	}

	private static String error(int id, String description, String cause) {
		return "<error>" + element("id", String.valueOf(id)) + element("description", description)
				+ element("cause", cause) + "</error>";
	}

	private static String element(String name, String value) {
		return "<" + name + ">" + escape(value) + "</" + name + ">";
	}

	private static String escape(String value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void respond(HttpExchange exchange, int status, String body, String cookie) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body.startsWith("<html>") ? "text/html; charset=utf-8" : "text/xml; charset=utf-8");
		if (cookie != null) {
			exchange.getResponseHeaders().add("Set-Cookie", cookie);
		}
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
