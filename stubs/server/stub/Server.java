/*
 * Stand-in for the three servers the app talks to, for tests and local runs (not the real services):
 * the app's own server (the host of R.string.api_base_url, calls in Api), the image resizer
 * (imageresizer.example, ImageRecord.URL_MANICURE) and the log collector (logs.example, posted by
 * DevelopmentActivity). One HTTP server on the loopback address, port 80, tells them apart by the Host
 * header; stubs/hosts maps the names. State is seeded from stubs/server/seed.json and kept in memory.
 * Tests call start() (once per JVM). Alone, from the project root (port 80 needs root; org.json comes
 * from android-all): java -Djdk.net.hosts.file=stubs/hosts -cp CLASSES:ANDROID_ALL_JAR stub.Server
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.json.JSONObject;

public class Server {
	public static final String SEED = "stubs/server/seed.json";
	public static final String HOST = "api.benefits.example";
	private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

	/** The app server's state, and each log posted to the collector (package, time, comment, log). */
	public static Api api;
	public static final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<JSONObject>());

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Serving on " + InetAddress.getByName(HOST).getHostAddress() + ":80");
	}

	// A system property marks the server as started, so a second class loader (another Robolectric
	// sandbox) does not bind the port again.
	public static synchronized void start() throws Exception {
		if (System.getProperty("stub.server") != null)
			return;
		System.setProperty("java.awt.headless", "true");
		api = new Api(new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8)));
		// Listens where the hosts file (stubs/hosts, -Djdk.net.hosts.file) puts the app's server.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 80), 0);
		server.createContext("/", Server::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		System.setProperty("stub.server", "started");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
			String path = exchange.getRequestURI().getPath();
			if (host.equals("imageresizer.example")) {
				resize(exchange);
			} else if (host.equals("logs.example")) {
				Map<String, Object> p = params(exchange);
				boolean ok = path.equals("/json/tools/logs/__capture") && !"".equals(p.getOrDefault("package", "")) && p.containsKey("log");
				if (ok) {
					JSONObject entry = new JSONObject();
					for (String k : new String[] {"package", "time", "comment", "log"})
						entry.put(k, p.getOrDefault(k, ""));
					logs.add(entry);
				}
				json(exchange, ok ? 200 : 400, new JSONObject().put("success", ok));
			} else if (path.startsWith("/img/")) {
				placeholder(exchange, path);
			} else {
				JSONObject answer = api.call(path.substring(1), params(exchange), "http://" + host + "/");
				json(exchange, answer != null ? 200 : 404, answer != null ? answer : new JSONObject().put("success", false).put("message", "Unknown call"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				json(exchange, 500, new JSONObject().put("success", false).put("message", String.valueOf(e)));
			} catch (Exception ignored) {
			}
		} finally {
			exchange.close();
		}
	}

	// Query and body values: form-encoded text, or multipart where a file part gives its bytes.
	private static Map<String, Object> params(HttpExchange exchange) throws IOException {
		Map<String, Object> p = new HashMap<>(query(exchange.getRequestURI().getRawQuery()));
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		int b = type.indexOf("boundary=");
		if (type.startsWith("multipart/form-data") && b > 0) {
			String boundary = "--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim();
			for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
				int head = part.indexOf("\r\n\r\n");
				Matcher name = NAME.matcher(head < 0 ? "" : part.substring(0, head));
				if (!name.find() || !part.endsWith("\r\n"))
					continue;
				byte[] value = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
				p.put(name.group(1), part.substring(0, head).contains("filename=") ? value : new String(value, StandardCharsets.UTF_8));
			}
		} else {
			p.putAll(query(new String(body, StandardCharsets.UTF_8)));
		}
		return p;
	}

	private static Map<String, String> query(String query) throws IOException {
		Map<String, String> p = new HashMap<>();
		if (query != null && !query.isEmpty())
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return p;
	}

	// Non-ASCII characters go out as \\u escapes, so the reader's charset does not matter.
	private static void json(HttpExchange exchange, int status, JSONObject answer) throws IOException {
		StringBuilder text = new StringBuilder();
		for (char c : answer.toString().toCharArray())
			text.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(exchange, status, text.toString().getBytes(StandardCharsets.US_ASCII));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// /img/icon/RRGGBB.png: a 64x64 disc on transparency; /img/photo/RRGGBB.png: a 480x270 picture
	// shading from that colour, with a white disc in the middle.
	private static void placeholder(HttpExchange exchange, String path) throws IOException {
		Matcher m = Pattern.compile("/img/(icon|photo)/([0-9a-fA-F]{6})\\.png").matcher(path);
		if (!m.matches()) {
			send(exchange, 404, new byte[0]);
			return;
		}
		Color color = new Color(Integer.parseInt(m.group(2), 16));
		boolean icon = m.group(1).equals("icon");
		BufferedImage image = new BufferedImage(icon ? 64 : 480, icon ? 64 : 270, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (icon) {
			g.setColor(color);
			g.fillOval(4, 4, 56, 56);
		} else {
			for (int y = 0; y < 270; y++) {
				g.setColor(new Color(color.getRed() * (540 - y) / 540, color.getGreen() * (540 - y) / 540, color.getBlue() * (540 - y) / 540));
				g.drawLine(0, y, 479, y);
			}
			g.setColor(Color.WHITE);
			g.fillOval(180, 75, 120, 120);
		}
		g.dispose();
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		send(exchange, 200, encode(image, null));
	}

	// ?size=WxH (one side may be empty: it keeps the aspect)&mode=wrap|match|clip&bg=RRGGBB&q=0..100&src=URL.
	// wrap fits inside the size (on a WxH canvas of bg when bg is given), match fills it exactly,
	// clip covers it and crops the centre. bg fills what the picture leaves; q gives a JPEG of that
	// quality, else PNG. src comes last and carries its own '?', with '&' sent as %26.
	private static void resize(HttpExchange exchange) throws IOException {
		String raw = String.valueOf(exchange.getRequestURI().getRawQuery());
		int s = raw.indexOf("src=");
		Map<String, String> p = query(s < 0 ? raw : raw.substring(0, s));
		Matcher size = Pattern.compile("(\\d*)x(\\d*)").matcher(p.getOrDefault("size", ""));
		BufferedImage in = null;
		try {
			in = s < 0 ? null : ImageIO.read(new URL(raw.substring(s + 4).replace("%26", "&")));
		} catch (IOException e) {
			// an unreachable picture answers 400 as a bad one does
		}
		if (in == null || !size.matches() || size.group(1).isEmpty() && size.group(2).isEmpty()) {
			send(exchange, 400, new byte[0]);
			return;
		}
		int iw = in.getWidth(), ih = in.getHeight();
		int w = size.group(1).isEmpty() ? Math.round((float) Integer.parseInt(size.group(2)) * iw / ih) : Integer.parseInt(size.group(1));
		int h = size.group(2).isEmpty() ? Math.round((float) w * ih / iw) : Integer.parseInt(size.group(2));
		String mode = p.getOrDefault("mode", "wrap");
		Color bg = p.containsKey("bg") ? new Color(Integer.parseInt(p.get("bg").replace("#", ""), 16)) : null;
		Integer quality = p.containsKey("q") ? Integer.valueOf(p.get("q")) : null;

		double scale = mode.equals("clip") ? Math.max((double) w / iw, (double) h / ih) : Math.min((double) w / iw, (double) h / ih);
		int dw = mode.equals("match") ? w : Math.max(1, (int) Math.round(iw * scale));
		int dh = mode.equals("match") ? h : Math.max(1, (int) Math.round(ih * scale));
		boolean canvas = !mode.equals("wrap") || bg != null;
		int cw = canvas ? w : dw, ch = canvas ? h : dh;

		BufferedImage out = new BufferedImage(Math.max(1, cw), Math.max(1, ch), bg != null || quality != null ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		if (bg != null || quality != null) {
			g.setColor(bg != null ? bg : Color.WHITE);
			g.fillRect(0, 0, cw, ch);
		}
		g.drawImage(in, (cw - dw) / 2, (ch - dh) / 2, dw, dh, null);
		g.dispose();
		exchange.getResponseHeaders().set("Content-Type", quality != null ? "image/jpeg" : "image/png");
		send(exchange, 200, encode(out, quality));
	}

	private static byte[] encode(BufferedImage image, Integer quality) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (quality == null) {
			ImageIO.write(image, "png", bytes);
		} else {
			ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(Math.max(0, Math.min(100, quality)) / 100f);
			try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(bytes)) {
				writer.setOutput(stream);
				writer.write(null, new IIOImage(image, null, null), param);
			}
			writer.dispose();
		}
		return bytes.toByteArray();
	}
}
