// A stand-in for the tracker service (Constants.URL_LOGIN and URL_PUSHTIME), which can't be had
// here. It serves /v2/services/login and /v2/services/pushtime over HTTPS on 127.0.0.1:443 with
// the accounts in stubs/accounts.txt. Run it from the project's root, as root:
//   java stubs/TrackerServiceStub.java
// Requests are forms; answers are JSON. Login answers {"encId":..,"projects":[{"id":..,"name":..}]}
// or {"error":message}; pushtime answers {"success":true|false} and prints each accepted entry.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each accounts line not starting with # holds domain|email|password|encId|id:name,id:name, and
 * both handlers scan these lines in order. Login answers for the first line whose first three
 * fields equal the form's. Pushtime accepts when some line has the form's encId and lists the
 * form's project id, and the duration is a positive whole number such as 007.
 */
public class TrackerServiceStub {

	public static void main(String[] args) throws Exception {
		List<String[]> accounts = Files.readAllLines(Paths.get("stubs/accounts.txt")).stream()
				.filter(line -> !line.startsWith("#")).map(line -> line.split("\\|", -1)).collect(Collectors.toList());

		char[] password = "tracker".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream("stubs/tracker.p12"), password);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/v2/services/login", exchange -> {
			Map<String, String> form = form(exchange);
			for (String[] account : accounts) {
				if (account[0].equals(form.get("domain")) && account[1].equals(form.get("email")) && account[2].equals(form.get("password"))) {
					StringBuilder projects = new StringBuilder();
					for (String project : account[4].split(",")) {
						if (project.isEmpty())
							continue;
						String[] idName = project.split(":", 2);
						projects.append(projects.length() == 0 ? "" : ",")
								.append("{\"id\":").append(idName[0]).append(",\"name\":\"").append(escape(idName[1])).append("\"}");
					}
					answer(exchange, "{\"encId\":\"" + escape(account[3]) + "\",\"projects\":[" + projects + "]}");
					return;
				}
			}
			answer(exchange, "{\"error\":\"Wrong domain, email or password\"}");
		});
		server.createContext("/v2/services/pushtime", exchange -> {
			Map<String, String> form = form(exchange);
			boolean accepted = false;
			for (String[] account : accounts) {
				if (account[3].equals(form.get("encId")) && ("," + account[4]).contains("," + form.get("project") + ":")
						&& form.getOrDefault("duration", "").matches("0*[1-9][0-9]*")) {
					accepted = true;
					System.out.println("pushtime encId=" + account[3] + " project=" + form.get("project") + " duration="
							+ form.get("duration") + " date=" + form.get("date") + " notes=" + form.get("notes"));
				}
			}
			answer(exchange, "{\"success\":" + accepted + "}");
		});
		server.start();
		System.out.println("Tracker service stand-in listening on https://www.tracker-service.example/");
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] nameValue = field.split("=", 2);
			if (nameValue.length == 2)
				form.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
		}
		return form;
	}

	private static String escape(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static void answer(HttpExchange exchange, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

}
