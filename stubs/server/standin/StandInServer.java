// Stand-in server for the outside services this project calls and can't reach here: it is not the
// real Aliyun SMS API, WeChat Work API or sign-in providers, only a loopback replacement for them.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays, on 127.0.0.1:
 * <ul>
 * <li>Aliyun SMS API (action SendSms, any path): prints the phone and the text, answers Code OK;</li>
 * <li>WeChat Work: GET /cgi-bin/gettoken, POST /cgi-bin/user/getuserinfo (users of source wechat_work);</li>
 * <li>sign-in providers' code exchange: GET /oauth/&lt;source&gt;/user?code=… (users of that source).</li>
 * </ul>
 * Users come from the data file (default stubs/server/users.tsv): code, source, then field=value pairs.
 * Start: {@code java stubs/server/standin/StandInServer.java [port] [data file]} (port 18090 by default).
 */
public class StandInServer {

	/** code -> user (source and raw fields) */
	private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
	/** sent messages: phone -> text, newest last (read by tests) */
	public final List<String[]> messages = new ArrayList<>();
	private final Map<String, Boolean> tokens = new ConcurrentHashMap<>();
	private final HttpServer server;

	public StandInServer(int port, String dataFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			String[] cols = line.trim().split("\\s+");
			if (line.trim().isEmpty() || line.startsWith("#") || cols.length < 2) {
				continue;
			}
			Map<String, String> user = new LinkedHashMap<>();
			user.put("source", cols[1]);
			for (int i = 2; i < cols.length; i++) {
				String[] kv = cols[i].split("=", 2);
				user.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
			users.put(cols[0], user);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public int start() {
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex.getRequestURI().getRawQuery());
		p.putAll(params(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
		String path = ex.getRequestURI().getPath();
		// Any request whose Action is SendSms is recorded and answered Code OK, whatever its path,
		// signature or keys. The Aliyun API checks the request signature and rejects requests that
		// fail it.
		if ("SendSms".equals(p.get("Action"))) {
			String text = p.get("SignName") + " " + p.get("TemplateCode") + " " + p.get("TemplateParam");
			synchronized (messages) {
				messages.add(new String[] { p.get("PhoneNumbers"), text });
			}
			System.out.println("SMS to " + p.get("PhoneNumbers") + ": " + text);
			reply(ex, 200, "{\"Code\":\"OK\",\"Message\":\"OK\",\"RequestId\":\"" + UUID.randomUUID() + "\",\"BizId\":\"" + System.nanoTime() + "\"}");
		} else if (path.equals("/cgi-bin/gettoken")) {
			// Any non-empty corpid and corpsecret get a token here, whereas WeChat Work rejects
			// unknown or wrong ones.
			if (p.getOrDefault("corpid", "").isEmpty() || p.getOrDefault("corpsecret", "").isEmpty()) {
				reply(ex, 200, "{\"errcode\":40013,\"errmsg\":\"invalid corpid\"}");
				return;
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			// Tokens stay valid for the whole life of this server even though the reply says
			// expires_in 7200. WeChat Work tokens expire after that many seconds.
			tokens.put(token, true);
			reply(ex, 200, "{\"errcode\":0,\"errmsg\":\"ok\",\"access_token\":\"" + token + "\",\"expires_in\":7200}");
		} else if (path.equals("/cgi-bin/user/getuserinfo")) {
			Map<String, String> user = user(p.get("code"), "wechat_work");
			if (!tokens.containsKey(String.valueOf(p.get("access_token")))) {
				reply(ex, 200, "{\"errcode\":40014,\"errmsg\":\"invalid access_token\"}");
			} else if (user == null) {
				reply(ex, 200, "{\"errcode\":40029,\"errmsg\":\"invalid code\"}");
			} else {
				reply(ex, 200, "{\"errcode\":0,\"errmsg\":\"ok\",\"UserId\":\"" + user.get("UserId") + "\"}");
			}
		} else if (path.startsWith("/oauth/") && path.endsWith("/user")) {
			String source = path.substring("/oauth/".length(), path.length() - "/user".length());
			Map<String, String> user = user(p.get("code"), source);
			reply(ex, user == null ? 400 : 200, user == null ? "{\"error\":\"invalid code\"}" : json(user));
		} else {
			reply(ex, 404, "{\"error\":\"not found\"}");
		}
	}

	private Map<String, String> user(String code, String source) {
		Map<String, String> user = code == null ? null : users.get(code);
		return user != null && source.equals(user.get("source")) ? user : null;
	}

	private static String json(Map<String, String> map) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, String> e : map.entrySet()) {
			sb.append(sb.length() > 1 ? "," : "").append('"').append(e.getKey()).append("\":\"").append(e.getValue()).append('"');
		}
		return sb.append('}').toString();
	}

	private static Map<String, String> params(String query) throws IOException {
		Map<String, String> map = new LinkedHashMap<>();
		if (query == null || query.isEmpty()) {
			return map;
		}
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return map;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
		String data = args.length > 1 ? args[1] : "stubs/server/users.tsv";
		new StandInServer(port, data).start();
		System.out.println("Stand-in server on 127.0.0.1:" + port + " with users from " + data);
	}
}
