/*
 * Stand-in for the remote servers' data and logic (part of the stand-in server): loads the files in
 * the data folder (cities.tsv, weather.tsv, apps.tsv, version.properties, questions.tsv and the
 * apk), keeps what the app sends (suggestions, city uploads) in memory while it runs, and builds
 * the answers as maps and lists that StandInServer writes as JSON.
 */
package stubs.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.imageio.ImageIO;

class ServerData {

	static final String UPDATE_BASE = "http://update.example:8080" + StandInServer.WEATHER;
	static final String APPS_BASE = "http://apps.example:8080" + StandInServer.APPS;

	static class City {
		String id, city, state, countryId, country;
		double lat, lng;
		ZoneId zone;
		int hot;
	}

	static class App {
		String country, number, name, pkg, versionCode, version, colour, description;
	}

	static class Question {
		String imei1, imei2, content, answer;
		long time, answerTime;
	}

	final File dir;
	private final Map<String, City> cities = new LinkedHashMap<String, City>();
	/** city id -> rows for day offsets -1..4 (index = offset + 1), fields as in weather.tsv */
	private final Map<String, String[][]> weather = new HashMap<String, String[][]>();
	private final List<App> apps = new ArrayList<App>();
	private final Properties version = new Properties();
	private final List<Question> questions = new ArrayList<Question>();
	private final Map<String, Integer> uploads = new LinkedHashMap<String, Integer>();
	/** uploaded cities that cities.tsv does not hold: id -> {city, countryId, country} */
	private final Map<String, String[]> uploadedNames = new HashMap<String, String[]>();
	private final Map<String, byte[]> logos = new HashMap<String, byte[]>();

	ServerData(File dir) throws IOException {
		this.dir = dir;
		for (String[] f : rows("cities.tsv")) {
			City c = new City();
			c.id = f[0];
			c.city = f[1];
			c.state = f[2];
			c.countryId = f[3];
			c.country = f[4];
			c.lat = Double.parseDouble(f[5]);
			c.lng = Double.parseDouble(f[6]);
			c.zone = ZoneId.of(f[7]);
			c.hot = Integer.parseInt(f[8]);
			cities.put(c.id, c);
		}
		for (String[] f : rows("weather.tsv")) {
			String[][] days = weather.get(f[0]);
			if (days == null) {
				days = new String[6][];
				weather.put(f[0], days);
			}
			days[Integer.parseInt(f[1]) + 1] = f;
		}
		for (String[] f : rows("apps.tsv")) {
			App a = new App();
			a.country = f[0];
			a.number = f[1];
			a.name = f[2];
			a.pkg = f[3];
			a.versionCode = f[4];
			a.version = f[5];
			a.colour = f[6];
			a.description = f[7];
			apps.add(a);
		}
		InputStream in = new FileInputStream(new File(dir, "version.properties"));
		try {
			version.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} finally {
			in.close();
		}
		for (String[] f : rows("questions.tsv")) {
			Question q = new Question();
			q.imei1 = f[0].equals("-") ? "" : f[0];
			q.imei2 = f[1].equals("-") ? "" : f[1];
			q.time = Instant.parse(f[2]).toEpochMilli();
			q.content = f[3];
			q.answerTime = f[4].equals("-") ? 0 : Instant.parse(f[4]).toEpochMilli();
			q.answer = f[5].equals("-") ? "" : f[5];
			questions.add(q);
		}
	}

	/** Tab-separated lines of a data file, without blank lines and lines starting with '#'. */
	private List<String[]> rows(String name) throws IOException {
		List<String[]> list = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				list.add(line.split("\t", -1));
			}
		}
		return list;
	}

	// ---- weather

	Map<String, Object> forecast(String cityId, String unit) {
		City c = cityId == null ? null : cities.get(cityId.trim());
		String[][] days = c == null ? null : weather.get(c.id);
		if (days == null) {
			return StandInServer.error("city not found");
		}
		boolean f = "f".equalsIgnoreCase(unit);
		TimeZone tz = TimeZone.getTimeZone(c.zone);
		SimpleDateFormat date = format("dd MMM yyyy", tz);
		ZonedDateTime now = ZonedDateTime.now(c.zone).withSecond(0).withNano(0);
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < 6; i++) {
			String[] r = days[i];
			Date d = Date.from(now.plusDays(i - 1).toInstant());
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("date", date.format(d));
			m.put("datetime", stamp("dd MMM yyyy HH:mm z", tz, d));
			m.put("code", r[2]);
			m.put("text", r[3]);
			m.put("high", temp(r[4], f));
			m.put("low", temp(r[5], f));
			m.put("temp", i == 1 ? temp(r[6], f) : "N/A");
			m.put("windDirection", r[7]);
			m.put("windSpeed", f ? String.valueOf(Math.round(Integer.parseInt(r[8]) * 0.621371)) : r[8]);
			m.put("humidity", r[9]);
			m.put("sunrise", r[10]);
			m.put("sunset", r[11]);
			list.add(m);
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("city", c.city);
		m.put("country", c.country);
		m.put("zone", c.zone.getId());
		m.put("lastBuildDate", stamp("EEE, dd MMM yyyy h:mm a zzz", tz, Date.from(now.toInstant())));
		m.put("unit", f ? "f" : "c");
		m.put("days", list);
		return m;
	}

	private static SimpleDateFormat format(String pattern, TimeZone tz) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
		sdf.setTimeZone(tz);
		return sdf;
	}

	/**
	 * The time in the zone with its short name ("ICT"), or with "GMT+08:00" where the same pattern
	 * would read that name back as another zone (China's "CST" reads as US Central, India's "IST"
	 * as Israel's).
	 */
	private static String stamp(String pattern, TimeZone tz, Date d) {
		String s = format(pattern, tz).format(d);
		try {
			if (format(pattern, TimeZone.getTimeZone("UTC")).parse(s).getTime() == d.getTime()) {
				return s;
			}
		} catch (ParseException e) {
			// written with the offset below
		}
		String offset = tz.getOffset(d.getTime()) == 0 ? "'GMT'" : "'GMT'XXX";
		return format(pattern.replace("zzz", "z").replace("z", offset), tz).format(d);
	}

	/** Celsius from the data, or converted to Fahrenheit. */
	private static String temp(String celsius, boolean f) {
		return f ? String.valueOf(Math.round(Integer.parseInt(celsius) * 9 / 5.0 + 32)) : celsius;
	}

	/**
	 * Cities whose name, state or country holds the text (case-insensitive; blank = all), those
	 * matching by name first. With coordinates they are ordered nearest first, and when the text
	 * matches nothing all cities are taken, so a located place always gets its nearest city.
	 */
	Map<String, Object> locations(String name, String lat, String lng) {
		String q = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
		List<City> byName = new ArrayList<City>();
		List<City> byRegion = new ArrayList<City>();
		for (City c : cities.values()) {
			if (c.city.toLowerCase(Locale.ROOT).contains(q)) {
				byName.add(c);
			} else if (c.state.toLowerCase(Locale.ROOT).contains(q) || c.country.toLowerCase(Locale.ROOT).contains(q)) {
				byRegion.add(c);
			}
		}
		byName.addAll(byRegion);
		final double[] at = coordinates(lat, lng);
		if (at != null) {
			if (byName.isEmpty()) {
				byName.addAll(cities.values());
			}
			Collections.sort(byName, (a, b) -> Double.compare(distance(at, a), distance(at, b)));
		}
		List<Object> result = new ArrayList<Object>();
		for (City c : byName) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("id", c.id);
			m.put("city", c.city);
			m.put("state", c.state);
			m.put("postal", "");
			m.put("countryId", c.countryId);
			m.put("country", c.country);
			result.add(m);
		}
		return result(result);
	}

	private static double[] coordinates(String lat, String lng) {
		try {
			return new double[] { Double.parseDouble(lat.trim()), Double.parseDouble(lng.trim()) };
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Great-circle distance in km (haversine). */
	private static double distance(double[] at, City c) {
		double p1 = Math.toRadians(at[0]), p2 = Math.toRadians(c.lat);
		double dp = p2 - p1, dl = Math.toRadians(c.lng - at[1]);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	// ---- suggestions

	synchronized Map<String, Object> suggest(String imei1, String imei2, String content) {
		if (content == null || content.trim().isEmpty()) {
			return status("0");
		}
		Question q = new Question();
		q.imei1 = device(imei1);
		q.imei2 = device(imei2);
		q.content = content;
		q.answer = "";
		q.time = Instant.now().toEpochMilli();
		questions.add(q);
		return status("1");
	}

	/** This device's questions, newest first, page PageNo (from 1) of PageSize. */
	synchronized Map<String, Object> suggestList(String imei1, String imei2, String pageNo, String pageSize) {
		List<Question> mine = new ArrayList<Question>();
		for (Question q : questions) {
			if (q.imei1.equals(device(imei1)) && q.imei2.equals(device(imei2))) {
				mine.add(q);
			}
		}
		Collections.sort(mine, (a, b) -> Long.compare(b.time, a.time));
		int size = number(pageSize, 20);
		int from = (number(pageNo, 1) - 1) * size;
		List<Object> result = new ArrayList<Object>();
		for (int i = from; i < mine.size() && i < from + size; i++) {
			Question q = mine.get(i);
			boolean answered = !q.answer.isEmpty();
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("QuestionContent", q.content);
			m.put("AnswerContent", q.answer);
			m.put("QuestionTime", String.valueOf(q.time));
			m.put("AnswerTime", String.valueOf(answered ? q.answerTime : 0));
			m.put("Status", answered ? "2" : "1");
			result.add(m);
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("values", result(result));
		return m;
	}

	private static String device(String imei) {
		return imei == null || imei.equals("null") ? "" : imei.trim();
	}

	private static int number(String s, int otherwise) {
		try {
			int n = Integer.parseInt(s.trim());
			return n > 0 ? n : otherwise;
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	// ---- hot cities

	synchronized Map<String, Object> cityUpload(String id, String city, String countryId, String country) {
		if (id == null || id.trim().isEmpty()) {
			return status("0");
		}
		id = id.trim();
		Integer n = uploads.get(id);
		uploads.put(id, n == null ? 1 : n + 1);
		if (!cities.containsKey(id)) {
			uploadedNames.put(id, new String[] { city, countryId, country });
		}
		return status("1");
	}

	/** Hot cities of the data and uploaded ones; priority = data priority + uploads, highest first. */
	synchronized Map<String, Object> hotCities() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (City c : cities.values()) {
			int count = uploads.containsKey(c.id) ? uploads.get(c.id) : 0;
			if (c.hot > 0 || count > 0) {
				list.add(hot(c.id, c.city, c.countryId, c.country, c.hot + count));
			}
		}
		for (Map.Entry<String, String[]> e : uploadedNames.entrySet()) {
			String[] n = e.getValue();
			list.add(hot(e.getKey(), n[0], n[1], n[2], uploads.get(e.getKey())));
		}
		Collections.sort(list, (a, b) -> Integer.compare(Integer.parseInt((String) b.get("priority")),
				Integer.parseInt((String) a.get("priority"))));
		return result(new ArrayList<Object>(list));
	}

	private static Map<String, Object> hot(String id, String city, String countryId, String country, int priority) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", id);
		m.put("city", city);
		m.put("countryId", countryId);
		m.put("country", country);
		m.put("priority", String.valueOf(priority));
		return m;
	}

	// ---- update

	/** status "1" when the posted version code is at least the newest of this type, else the update. */
	Map<String, Object> version(String type, String posted) {
		String newest = version.getProperty((type == null ? "" : type.trim()) + ".versionCode");
		if (newest == null || number(posted, 0) >= Integer.parseInt(newest.trim())) {
			return status("1");
		}
		Map<String, Object> m = status("0");
		m.put("message", version.getProperty(type.trim() + ".message", ""));
		m.put("path", UPDATE_BASE + "download/" + version.getProperty(type.trim() + ".apk"));
		return m;
	}

	/** Bytes of an apk named in version.properties, else null. */
	byte[] apk(String name) throws IOException {
		for (String key : version.stringPropertyNames()) {
			if (key.endsWith(".apk") && version.getProperty(key).equals(name)) {
				return Files.readAllBytes(new File(dir, name).toPath());
			}
		}
		return null;
	}

	// ---- apps

	/** The apps of the country (case-insensitive), or those for '*' when it has none, by AppNumber. */
	private List<App> appsOf(String country) {
		List<App> list = new ArrayList<App>();
		for (String want : new String[] { country == null ? "" : country.trim(), "*" }) {
			for (App a : apps) {
				if (a.country.equalsIgnoreCase(want)) {
					list.add(a);
				}
			}
			if (!list.isEmpty()) {
				break;
			}
		}
		Collections.sort(list, (a, b) -> Integer.compare(Integer.parseInt(a.number), Integer.parseInt(b.number)));
		return list;
	}

	Map<String, Object> apps(String country) {
		List<Object> result = new ArrayList<Object>();
		for (App a : appsOf(country)) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("AppUrl", APPS_BASE + "download/" + a.pkg + ".apk");
			m.put("AppLogoPath", APPS_BASE + "logo/" + a.pkg + ".png");
			m.put("AppVersionCode", a.versionCode);
			m.put("AppVersion", a.version);
			m.put("AppNumber", a.number);
			m.put("AppName", a.name);
			m.put("AppPackageName", a.pkg);
			m.put("RecommendDescription", a.description);
			result.add(m);
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("values", result(result));
		return m;
	}

	Map<String, Object> appUrl(String country, String number) {
		for (App a : appsOf(country)) {
			if (a.number.equals(number == null ? null : number.trim())) {
				Map<String, Object> values = new LinkedHashMap<String, Object>();
				values.put("AppUrl", APPS_BASE + "download/" + a.pkg + ".apk");
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("values", values);
				return m;
			}
		}
		return StandInServer.error("app not found");
	}

	private App app(String pkg) {
		for (App a : apps) {
			if (a.pkg.equals(pkg)) {
				return a;
			}
		}
		return null;
	}

	/** A 96x96 PNG in the app's colour, or null for an unknown package. */
	synchronized byte[] logo(String pkg) throws IOException {
		App a = app(pkg);
		if (a == null) {
			return null;
		}
		byte[] png = logos.get(pkg);
		if (png == null) {
			if (System.getProperty("java.awt.headless") == null) {
				System.setProperty("java.awt.headless", "true");
			}
			BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.decode(a.colour).getRGB();
			for (int y = 0; y < 96; y++) {
				for (int x = 0; x < 96; x++) {
					img.setRGB(x, y, rgb);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			png = out.toByteArray();
			logos.put(pkg, png);
		}
		return png;
	}

	/** A placeholder body standing for the app's apk, or null for an unknown package. */
	byte[] appApk(String pkg) {
		App a = app(pkg);
		return a == null ? null : ("Placeholder apk of " + a.name + " " + a.version + " (" + a.pkg + ")\n")
				.getBytes(StandardCharsets.UTF_8);
	}

	// ---- helpers

	private static Map<String, Object> status(String s) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("status", s);
		return m;
	}

	private static Map<String, Object> result(List<Object> list) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("result", list);
		return m;
	}
}
