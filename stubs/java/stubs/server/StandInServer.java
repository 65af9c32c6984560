/*
 * Stand-in for the app's remote servers (forecast.example, apps.example, update.example on port
 * 8080): one small HTTP server on 127.0.0.1:8080 that answers every request the app sends, working
 * on the data files in stubs/server-data (system property standin.data may name another folder).
 * Parameters are read from the query string and from a form-encoded body alike.
 * Start alone, from the project root:
 *   mkdir -p /tmp/srv && javac -cp $HOME/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar \
 *     -d /tmp/srv stubs/java/stubs/server/*.java
 *   java -cp /tmp/srv:$HOME/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar stubs.server.StandInServer
 * Clients reach the host names through -Djdk.net.hosts.file=stubs/hosts (or curl --resolve).
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

	public static final int PORT = 8080;
	static final String WEATHER = "/SoftwareUpdateServer/weather/";
	static final String APPS = "/judp2.0/";

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final String KEY = "stubs.server.running";
	private static ServerData data;
	private static boolean verbose;

	public static void main(String[] args) throws IOException {
		verbose = true;
		start();
		Runtime.getRuntime().addShutdownHook(new Thread(StandInServer::stop));
		System.out.println("Stand-in server on 127.0.0.1:" + PORT + ", data in " + data.dir.getAbsolutePath()
				+ " (Ctrl-C stops it)");
	}

	/**
	 * Starts the server once per JVM; later calls do nothing while it runs. The running server is
	 * kept in the system properties (a non-String value, which string property readers skip), so a
	 * copy of this class in another class loader (such as a Robolectric sandbox) sees it too.
	 */
	public static void start() throws IOException {
		synchronized (System.getProperties()) {
			if (System.getProperties().get(KEY) != null) {
				return;
			}
			data = new ServerData(new File(System.getProperty("standin.data", "stubs/server-data")));
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			s.createContext(WEATHER, StandInServer::handle);
			s.createContext(APPS, StandInServer::handle);
			ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "stand-in-server");
				t.setDaemon(true);
				return t;
			});
			s.setExecutor(pool);
			s.start();
			System.getProperties().put(KEY, new Object[] { s, pool });
		}
	}

	public static void stop() {
		synchronized (System.getProperties()) {
			Object[] running = (Object[]) System.getProperties().remove(KEY);
			if (running != null) {
				((HttpServer) running[0]).stop(0);
				((ExecutorService) running[1]).shutdownNow();
			}
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (verbose) {
				System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI());
			}
			Map<String, String> p = params(ex);
			if (path.startsWith(WEATHER)) {
				weather(ex, path.substring(WEATHER.length()), p);
			} else {
				apps(ex, path.substring(APPS.length()), p);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "application/json; charset=UTF-8", json(error(String.valueOf(e))));
		} finally {
			ex.close();
		}
	}

	private static void weather(HttpExchange ex, String name, Map<String, String> p) throws IOException {
		Object answer;
		switch (name) {
		case "forecast.do":
			answer = data.forecast(p.get("cityId"), p.get("unit"));
			break;
		case "locations.do":
			answer = data.locations(p.get("name"), p.get("lat"), p.get("lng"));
			break;
		case "suggest.do":
			answer = data.suggest(p.get("imei1"), p.get("imei2"), p.get("content"));
			break;
		case "suggestlist.do":
			answer = data.suggestList(p.get("imei1"), p.get("imei2"), p.get("PageNo"), p.get("PageSize"));
			break;
		case "cityupload.do":
			answer = data.cityUpload(p.get("id"), p.get("city"), p.get("countryId"), p.get("country"));
			break;
		case "hotcity.do":
			answer = data.hotCities();
			break;
		case "version.do":
			answer = data.version(p.get("type"), p.get("version"));
			break;
		default:
			if (name.startsWith("download/")) {
				byte[] apk = data.apk(name.substring("download/".length()));
				if (apk != null) {
					send(ex, 200, "application/vnd.android.package-archive", apk);
					return;
				}
			}
			notFound(ex);
			return;
		}
		send(ex, 200, "application/json; charset=UTF-8", json(answer));
	}

	private static void apps(HttpExchange ex, String name, Map<String, String> p) throws IOException {
		if (name.equals("judpServlet")) {
			String action = String.valueOf(p.get("actionId"));
			Object answer;
			if (action.equals("getWonderfulApps")) {
				answer = data.apps(p.get("CountryCode"));
			} else if (action.equals("downLoadApp")) {
				answer = data.appUrl(p.get("Country"), p.get("AppNumber"));
			} else {
				answer = error("unknown actionId " + action);
			}
			send(ex, 200, "application/json; charset=UTF-8", json(answer));
		} else if (name.startsWith("logo/") && name.endsWith(".png") && data.logo(cut(name)) != null) {
			send(ex, 200, "image/png", data.logo(cut(name)));
		} else if (name.startsWith("download/") && name.endsWith(".apk") && data.appApk(cut(name)) != null) {
			send(ex, 200, "application/vnd.android.package-archive", data.appApk(cut(name)));
		} else {
			notFound(ex);
		}
	}

	/** "logo/com.example.torch.png" -> "com.example.torch" */
	private static String cut(String name) {
		return name.substring(name.indexOf('/') + 1, name.lastIndexOf('.'));
	}

	/** Query string fields, then form body fields (a body field wins over a query field of the same name). */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), p);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			body.write(buf, 0, n);
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (body.size() > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
			parse(new String(body.toByteArray(), StandardCharsets.UTF_8), p);
		}
		return p;
	}

	private static void parse(String s, Map<String, String> p) throws IOException {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			if (!k.isEmpty()) {
				p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			}
		}
	}

	static Map<String, Object> error(String message) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("error", message);
		return m;
	}

	private static byte[] json(Object o) {
		return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
	}

	private static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "application/json; charset=UTF-8", json(error("not found: " + ex.getRequestURI().getPath())));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
