/*
 * Stand-in for the ESP platform's REST services, so that RestClientAPI can be tried and tested on
 * this machine. It is not the ESP platform: it keeps tokens and posted data in memory only.
 * Run from the project's root: java stubs/EspServer.java [expire_in]
 * It reads EEConfig/EE_ESP_RestInfo.xml, listens on loopback at the port of esp_host, and accepts
 * the client_id, username and password given there. Each request is logged as "METHOD path status".
 * Answers under /gz/ are gzip-compressed with a Content-Encoding header, whether asked for or not.
 */
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class EspServer {

	private static final Map<String, Long> tokens = new ConcurrentHashMap<>();	// token -> issued at, ms

	private static final Map<String, byte[]> kept = new ConcurrentHashMap<>();	// path -> last body posted

	private static long expireIn = 300;

	private static Element settings;

	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			expireIn = Long.parseLong(args[0]);
		}
		settings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("EEConfig/EE_ESP_RestInfo.xml")).getDocumentElement();
		int port = new URI(setting("esp_host")).getPort();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", EspServer::handle);
		server.start();
		System.out.println("ESP stand-in listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port);
	}

	private static String setting(String name) {
		return settings.getElementsByTagName(name).item(0).getTextContent();
	}

	private static void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		String ctype = ex.getRequestHeaders().getFirst("Content-Type");
		String token = ex.getRequestHeaders().getFirst("esp_token");
		byte[] body = ex.getRequestBody().readAllBytes();
		int status = 200;
		byte[] out = new byte[0];
		String type = "text/plain; charset=UTF-8";
		if (path.equals("/base/ping")) {
			out = "ESP stand-in is up".getBytes(UTF_8);
		} else if (path.equals("/base/token") || path.equals("/base/renew/")) {
			if (path.equals("/base/token") ? credentialsMatch(new String(body, UTF_8)) : live(token)) {
				String issued = UUID.randomUUID().toString();
				tokens.put(issued, System.currentTimeMillis());
				out = ("{\"access_token\": \"" + issued + "\", \"expire_in\": " + expireIn + "}").getBytes(UTF_8);
				type = "application/json; charset=UTF-8";
			} else {
				status = 401;
			}
		} else if (token != null && !live(token)) {
			status = 401;
		} else if (path.startsWith("/base/exists/")) {
			status = kept.containsKey(path.substring("/base/exists".length())) ? 201 : 404;
		} else if (method.equals("POST") && ctype != null && ctype.startsWith("multipart/form-data")) {
			out = multipart(path, ctype, body).getBytes(UTF_8);
			type = "application/json; charset=UTF-8";
		} else if (method.equals("POST")) {
			kept.put(path, body);
			out = body;
			type = ctype == null ? type : ctype;
		} else if (kept.containsKey(path)) {
			out = kept.get(path);
		} else {
			status = 404;
		}
		if (path.startsWith("/gz/") && out.length > 0) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
				gzip.write(out);
			}
			out = zipped.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		System.out.println(method + " " + path + " " + status);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private static boolean live(String token) {
		Long issued = token == null ? null : tokens.get(token);
		return issued != null && System.currentTimeMillis() - issued <= expireIn * 1000;
	}

	private static boolean credentialsMatch(String json) {
		for (String name : new String[] { "client_id", "username", "password" }) {
			if (!setting(name).equals(field(json, name))) {
				return false;
			}
		}
		return true;
	}

	/** The string value of a top-level field of a JSON object, as written, or null. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	/** Keeps the bytes of the part "file" under path; answers the text parts and the file's size. */
	private static String multipart(String path, String ctype, byte[] body) {
		String boundary = "--" + ctype.substring(ctype.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
		StringBuilder json = new StringBuilder();
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (headEnd < 0 || !name.find() || name.start() > headEnd) {
				continue;
			}
			String content = part.substring(headEnd + 4, part.length() - 2);
			if (name.group(1).equals("file")) {
				kept.put(path, content.getBytes(ISO_8859_1));
				json.append(", \"file_size\": ").append(content.length());
			} else {
				json.append(", ").append(quote(name.group(1))).append(": ").append(quote(content));
			}
		}
		return "{" + json.substring(json.length() == 0 ? 0 : 2) + "}";
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n") + "\"";
	}
}
