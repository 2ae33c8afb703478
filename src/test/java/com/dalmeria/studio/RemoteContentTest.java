/*
 * Checks RemoteContent's readers and Synchronization against an in-process HttpServer bound to
 * localhost on a free port. serve installs one handler for every path. It logs each request as
 * path, Content-Type and body into the synchronized seen list, then replies with what the test's
 * Answer returns, or an empty body if the Answer throws. Tests count the entries in seen to learn
 * how many requests a call made, retries included. Feed points Synchronization at base plus /sync
 * over AccountDataModel, and sync runs it with a listener that logs each callback it gets.
 */
package com.dalmeria.studio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SQLModel;
import com.pellaria.chrysler.Host;
import com.pellaria.chrysler.account.AccountDataModel;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * RemoteContent against the app's server stand-in and a small server of the test's
 * own on the loopback address, and Synchronization fed from that server into the app's model.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteContentTest {

	/**
	 * The same value signs the client's posts and the server's check of the token.
	 */
	private static final String SECRET = "s3cr3t";

	private final Context context = Host.context();
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	/**
	 * Synchronized because the server's handler thread adds to it while the test thread reads it.
	 */
	private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;
	private String base;

	private interface Answer {
		String of(String path, String body, String ip) throws Exception;
	}

	/** Answers each request from its path, body and the caller's address, and keeps "path type body". */
	private void serve(final Answer answer) throws IOException {
		// Port 0 picks a free port, which is read back into base after start; a backlog of 0 means
		// the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
		server.createContext("/", exchange -> {
			// ISO-8859-1 maps each byte to one char, so body.length() is the byte count that the
			// JSON echo returns.
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			String path = exchange.getRequestURI().toString();
			seen.add(path + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body);
			byte[] out;
			try {
				// The caller's address as this server sees it goes to the Answer, so signing
				// replies can use it.
				out = answer.of(path, body, exchange.getRemoteAddress().getAddress().getHostAddress()).getBytes(StandardCharsets.UTF_8);
			} catch (Exception e) {
				// A failing Answer, such as one given a post with no token, still gets an empty
				// 200 reply.
				out = new byte[0];
			}
			// The length must be the byte count, and the headers must be sent before the body is
			// written.
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		// Only tests that called serve have a server; stop(0) closes it without waiting.
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void jsonXmlTextImagesAndFilesArriveOverGetPostAndMultipart() throws Exception {
		stub.Server.start();
		RecordSet cities = RemoteContent.readJSON("http://api.benefits.example/cities_index", null, null, context).getRecordSet("data");
		assertEquals("Bogotá", cities.get(0).get("name"));
		assertEquals(4, cities.size());

		// One handler serves three kinds of reply: XML or text by path suffix, and anything else
		// as a JSON array that echoes the body's length.
		serve((path, body, ip) -> path.endsWith(".xml")
				? "<cities><city><name>Bogotá</name></city><city><name>Cali</name></city></cities>"
				: path.endsWith(".txt") ? "Términos\ny condiciones" : "[{\"echo\": \"" + body.length() + "\"}]");
		assertEquals("Cali", RemoteContent.readXML(base + "/cities.xml").getRecord("cities").getRecordSet("city").get(1).get("name"));
		// readText ends every line with a newline, the last one included.
		assertEquals("Términos\ny condiciones\n", RemoteContent.readText(base + "/terms.txt"));

		Record answer = RemoteContent.readJSON(base + "/form", null, new Record("name", "Ana Gómez", "vehicle", 2), context);
		// This is entry 2 because the XML and text reads were 0 and 1; non-ASCII letters are sent
		// as UTF-8 percent escapes and spaces as plus signs.
		assertEquals("/form application/x-www-form-urlencoded; charset=UTF-8 name=Ana+G%C3%B3mez&vehicle=2", seen.get(2));
		// The top-level JSON array comes back under the key array.
		assertEquals(1, answer.getRecordSet("array").size());

		File photo = new File(context.getCacheDir(), "front.jpg");
		Files.write(photo.toPath(), "JPEG-BYTES".getBytes(StandardCharsets.US_ASCII));
		// A File value switches the post to multipart, with the file's name and bytes in a part of
		// their own.
		RemoteContent.readJSON(base + "/upload", null, new Record("plate", "KLM314", "front", photo), context);
		String upload = seen.get(3);
		assertTrue(upload, upload.startsWith("/upload multipart/form-data; boundary="));
		assertTrue(upload, upload.contains("name=\"plate\"") && upload.contains("KLM314"));
		assertTrue(upload, upload.contains("name=\"front\"; filename=\"front.jpg\"") && upload.contains("JPEG-BYTES"));

		String icon = "api.benefits.example/img/icon/ff0000.png";
		Bitmap bitmap = RemoteContent.readImage(icon);
		assertEquals(64, bitmap.getWidth());
		// Given without its scheme, the image is shown once loaded and then comes from the cache
		ImageView shown = new ImageView(context);
		RemoteContent.readImage(context, shown, icon, android.R.drawable.ic_delete);
		Drawable placeholder = shown.getDrawable();
		// Polls for up to ten seconds until the placeholder is replaced.
		for (long end = System.currentTimeMillis() + 10000; shown.getDrawable() == placeholder && System.currentTimeMillis() < end; ) {
			Host.settle(0);
		}
		ImageView again = new ImageView(context);
		RemoteContent.readImage(context, again, icon, android.R.drawable.ic_delete);
		// A second view gets the identical Drawable at once, so it came from the cache and not
		// from a new load.
		assertTrue(shown.getDrawable() != placeholder && again.getDrawable() == shown.getDrawable());
		byte[] bytes = RemoteContent.readBinary(icon);
		// Bytes 1 to 3 of a PNG file are the letters of its signature.
		assertEquals("PNG", new String(bytes, 1, 3, StandardCharsets.US_ASCII));
		// The saved path ends with the given relative path and holds the same bytes readBinary
		// returned.
		String saved = RemoteContent.downloadToFilesystem(context, icon, "chrysler/rojo.png");
		assertTrue(saved, saved.endsWith("chrysler/rojo.png"));
		assertArrayEquals(bytes, Files.readAllBytes(new File(saved).toPath()));
	}

	/**
	 * The server signs with the address it sees: a token made with the device's old address gets
	 * an error and the new address, and the post is signed again with it; a wrong secret is
	 * refused once the address is right, with no further retry.
	 */
	@Test
	public void postsAreSignedWithTheSecretAndRetriedWithANewIp() throws Exception {
		// The first token is signed with this address, stored as myIp before the call.
		String oldIp = InetAddress.getByAddress(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}).getHostAddress();
		preferences.edit().putString("myIp", oldIp).commit();
		// The handler strips the token, joins the other values in the order post.values() gives
		// them, appends SECRET and the caller's address and compares the MD5 with the token. meta
		// always carries that address, and adds bad_token when the two differ.
		serve((path, body, ip) -> {
			Record post = Record.parseQuery(body);
			String token = post.get("token");
			post.remove("token");
			StringBuilder values = new StringBuilder();
			for (Object value : post.values()) {
				values.append(value);
			}
			boolean valid = token.equals(Global.md5(values + SECRET + ip));
			return "{\"meta\": {\"ip\": \"" + ip + "\"" + (valid ? "" : ", \"error\": \"bad_token\"") + "}, \"signed\": " + valid + "}";
		});

		// Two requests: the first fails on the stale address, the client stores the address from
		// meta and signs again, and the second passes.
		Record answer = RemoteContent.readJSON(base + "/sign", SECRET, new Record("email", "ana.gomez@correo.example", "vehicle", 2), context);
		assertEquals(Boolean.TRUE, answer.getBool("signed"));
		assertEquals(2, seen.size());
		assertTrue(seen.get(1), seen.get(1).contains("&token="));
		String ip = preferences.getString("myIp", null);
		assertTrue(ip, !ip.equals(oldIp) && !ip.equals(""));

		// With a wrong secret the address is already right, so the bad_token answer is returned
		// after one request.
		answer = RemoteContent.readJSON(base + "/sign", "otro", new Record("email", "ana.gomez@correo.example"), context);
		assertEquals("bad_token", answer.getRecord("meta").get("error"));
		assertEquals(3, seen.size());
	}

	/** A meta block without an address keeps the stored one and is not retried. */
	@Test
	public void aMetaErrorWithoutIpKeepsTheStoredIp() throws Exception {
		String ip = InetAddress.getByName("localhost").getHostAddress();
		// The stored address matches what the server sees, yet meta holds an error with no ip: one
		// request is made and myIp is left unchanged.
		preferences.edit().putString("myIp", ip).commit();
		serve((path, body, from) -> "{\"meta\": {\"error\": \"maintenance\"}}");
		Record answer = RemoteContent.readJSON(base + "/sign", SECRET, new Record("id", 1), context);
		assertEquals("maintenance", answer.getRecord("meta").get("error"));
		assertEquals(1, seen.size());
		assertEquals(ip, preferences.getString("myIp", null));
	}

	/** An XML answer with an error and a new address is asked for again, and read as XML. */
	@Test
	public void anXmlErrorWithANewIpIsRetriedAsXml() throws Exception {
		// While seen holds one entry the reply has an error and a new ip, which forces a retry;
		// the second reply carries the city.
		serve((path, body, ip) -> "<meta><ip>10.1.2.3</ip>" + (seen.size() == 1 ? "<error>moved</error>" : "<city>Cali</city>") + "</meta>");
		Record answer = RemoteContent.readXML(base + "/cities.xml", null, null, context);
		assertEquals("Cali", answer.getRecord("meta").get("city"));
		assertEquals(2, seen.size());
	}

	// Synchronization

	private class Feed extends Synchronization {
		/**
		 * Synchronization needs only a URL and the models it feeds.
		 */
		Feed() {
			super(context);
		}

		@Override
		protected String defineURL(Context context) {
			return base + "/sync";
		}

		@Override
		protected SQLModel[] defineUsedModels(Context context) {
			return new SQLModel[] {new AccountDataModel(context)};
		}
	}

	/** Runs a feed as a caller does, and returns what the listener heard. */
	private List<String> sync() {
		final List<String> heard = new ArrayList<String>();
		new Feed().executeAsync(null, new Synchronization.SyncListener() {
			public ArrayList<Synchronization.SynchronizationTable> onAfterExecute(Context c, ArrayList<Synchronization.SynchronizationTable> tables) {
				heard.add("tables " + tables.size());
				return tables;
			}

			public boolean onError_Meta(Context c, int code, Synchronization.MetaErrorException e) {
				heard.add("meta " + code);
				return false;
			}

			public boolean onAppVersionMissmatch(Context c, Integer version, String message, boolean force, Synchronization.AppVersionException e) {
				heard.add("version " + version + " " + message + " " + force);
				return false;
			}

			public void onError_Unknown(Context c) {
				heard.add("unknown");
			}

			public void onError_NoNetwork(Context c) {
				heard.add("no network");
			}

			public void onPreExecute() {
			}

			public void onCompleted(Context c, ArrayList<Synchronization.SynchronizationTable> tables, String message) {
				heard.add("completed " + message);
			}
		});
		// Without Host.device the task is not counted, and the pool may not show it yet: wait for an answer
		for (long end = System.currentTimeMillis() + 10000; heard.isEmpty() && System.currentTimeMillis() < end; ) {
			Host.settle(0);
		}
		// One more settle lets a callback that comes after the first one, such as onCompleted,
		// arrive.
		Host.settle(0);
		return heard;
	}

	/**
	 * Builds a sync reply with the given meta fields, app version and records for user_data_model;
	 * the time, the messages and the force flag are fixed.
	 */
	private static String feed(String meta, int version, String records) {
		return "{\"meta\": {" + meta + "}, \"appversion\": {\"number\": " + version + ", \"message\": \"Actualiza la app\", \"force\": true},"
				+ " \"message\": \"Listo\", \"sync\": {\"time\": \"2026-03-01 10:20:30\", \"changes\": 4, \"data\": {\"table\": ["
				+ "{\"name\": \"user_data_model\", \"cache\": 0, \"records\": [" + records + "]}]}}}";
	}

	@Test
	public void aFeedIsAppliedToTheModelAndItsTimeKeptOnlyWhenItSucceeds() throws Exception {
		// The installed versionCode, so feeds built with it pass the version check, while version
		// + 1 triggers onAppVersionMissmatch.
		final int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		AccountDataModel model = new AccountDataModel(context);
		model.save(new Record("id", 500, "user_id", "1", "plate_number", "OLD500"));
		model.save(new Record("id", 499, "user_id", "2", "plate_number", "OLD499"));
		// One feed inserts id 501, deletes id 500 and updates id 499.
		final String[] next = {feed("", version, "{\"id\": 501, \"type\": \"INSERT\", \"fields\": {\"user_id\": \"52987654\", \"plate_number\": \"KLM314\"}},"
				+ "{\"id\": 500, \"type\": \"DELETE\", \"fields\": {}},"
				+ "{\"id\": 499, \"type\": \"UPDATE\", \"fields\": {\"plate_number\": \"NEW499\"}}")};
		serve((path, body, ip) -> next[0]);

		assertEquals("[tables 1, completed Listo]", sync().toString());
		// No sync has run yet, so the request path carries the starting default time.
		assertTrue(seen.get(0), seen.get(0).startsWith("/sync/time:19700101000000 "));
		assertEquals("KLM314", model.read(new String[] {"plate_number"}, 501).get("plate_number"));
		assertEquals("NEW499", model.read(new String[] {"plate_number"}, 499).get("plate_number"));
		assertEquals(null, model.read(new String[] {"id"}, 500));
		// The feed's time is stored only after a run succeeds.
		assertEquals("2026-03-01 10:20:30", Synchronization.getLastSyncTime(context));

		next[0] = feed("\"error\": 7", version, "");
		// A meta error reports its code and keeps the stored time, which the next request sends
		// with its separators removed.
		assertEquals("[meta 7]", sync().toString());
		assertTrue(seen.get(1), seen.get(1).startsWith("/sync/time:20260301102030 "));
		next[0] = feed("", version + 1, "");
		// A newer version is reported with its message and force flag, and the stored time stays.
		assertEquals("[version " + (version + 1) + " Actualiza la app true]", sync().toString());
		assertEquals("2026-03-01 10:20:30", Synchronization.getLastSyncTime(context));
		assertEquals(3, seen.size());

		// A stored time that cannot be parsed fails before any request: the listener hears unknown
		// and seen stays at 3.
		preferences.edit().putString(Synchronization.SHARED_KEY_LAST_UPDATE, "ayer").commit();
		assertEquals("[unknown]", sync().toString());
		assertEquals(3, seen.size());
	}

	/** The same feed run twice lists only the second run's tables. */
	@Test
	public void aFeedRunAgainListsOnlyItsNewTables() throws Exception {
		final int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		serve((path, body, ip) -> feed("", version, "{\"id\": 601, \"type\": \"INSERT\", \"fields\": {\"user_id\": \"7\", \"plate_number\": \"XYZ601\"}}"));
		Feed feed = new Feed();
		// Two synchronous runs of one Feed; getTables holds only the last run's single table, not
		// two.
		feed.execute(null, null);
		feed.execute(null, null);
		assertEquals(1, feed.getTables().size());
	}
}
