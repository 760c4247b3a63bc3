package budgetservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the online backup service at www.budget-service.example, which can't be had here.
 * It answers HTTPS on port 443 of the loopback address (stubs/hosts points the host name there)
 * with the self-signed certificate in budget-service.p12 (password "changeit"), which the tests'
 * JVM takes as its trust store. It keeps accounts and backups for the life of the process, and prints each mail it would send instead of
 * sending it. It answers the app's JSON {"error", "resultString"}: error "0" means done, and its
 * refusals use codes without the digit 0, with the reason in resultString.
 *
 * Run it alone with: java stubs/budgetservice/BackupService.java
 */
public class BackupService {
	static final Map<String, String> passwords = new ConcurrentHashMap<>();
	static final Map<String, String> backups = new ConcurrentHashMap<>();
	static HttpsServer server;

	public static void main(String[] args) throws IOException, GeneralSecurityException {
		start();
		System.out.println("Backup service stand-in listening on " + server.getAddress());
	}

	/** Starts the server once; a port already taken means it runs already. */
	public static synchronized void start() throws IOException, GeneralSecurityException {
		if (server != null)
			return;
		try {
			server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		} catch (BindException e) {
			return;
		}
		char[] pass = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/budgetservice/budget-service.p12")) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/ws/", BackupService::handle);
		server.start();
	}

	/** Answers one request at a time. */
	static synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex.getRequestURI().getRawQuery());
		if ("POST".equals(ex.getRequestMethod()))
			p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String email = p.getOrDefault("email", ""), pwd = p.getOrDefault("password", "");
		String[] answer;
		switch (ex.getRequestURI().getPath()) {
			case "/ws/MM_signup.php":
				if (email.isEmpty() || pwd.isEmpty())
					answer = refuse("1", "email and password are required");
				else if (passwords.putIfAbsent(email, pwd) != null)
					answer = refuse("2", "this email is already signed up");
				else
					answer = done("account created");
				break;
			case "/ws/MM_backup.php":
				if (!pwd.equals(passwords.get(email)))
					answer = refuse("3", "wrong email or password");
				else {
					backups.put(email, p.getOrDefault("data", ""));
					answer = done("backup stored");
				}
				break;
			case "/ws/MM_restore.php":
				if (!pwd.equals(passwords.get(email)))
					answer = refuse("3", "wrong email or password");
				else if (!backups.containsKey(email))
					answer = refuse("4", "no backup for this account");
				else
					answer = done(backups.get(email));
				break;
			case "/ws/MM_req_pwd.php":
				if (!passwords.containsKey(email))
					answer = refuse("5", "unknown email");
				else
					answer = done(mail(email, "Your backup service password: " + passwords.get(email)));
				break;
			case "/ws/req_pwd.php":
				if (email.isEmpty())
					answer = refuse("6", "email is required");
				else
					answer = done(mail(email, "Your lock password: " + pwd));
				break;
			default:
				answer = refuse("9", "unknown request");
		}
		byte[] body = ("{\"error\":\"" + answer[0] + "\",\"resultString\":\"" + json(answer[1]) + "\"}")
				.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static String[] done(String result) {
		return new String[] { "0", result };
	}

	static String[] refuse(String code, String reason) {
		return new String[] { code, reason };
	}

	static String mail(String to, String text) {
		System.out.println("[backup service] mail to " + to + ": " + text);
		return "mail sent";
	}

	static Map<String, String> params(String query) {
		Map<String, String> p = new HashMap<>();
		if (query == null)
			return p;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	static String json(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		}
		return b.toString();
	}
}
