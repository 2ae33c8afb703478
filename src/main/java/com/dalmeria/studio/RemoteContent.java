/*
 * Static helpers for fetching remote content over HTTP. They can return a raw stream, a byte
 * array, a file saved under the public Downloads folder, an image shown in an ImageView through
 * Cache, plain text, or an XML or JSON response turned into a Record. read is the central path: it
 * sends a GET, or a POST built from a Record, and parses the reply by type. It then checks a
 * "meta" record for a new ip and an error, and calls itself again when both are present. The
 * static tryCounter limits those retries and is reset on every path that stops retrying or throws.
 */
package com.dalmeria.studio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.XMLNode;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteContent {
	/**
	 * Caps how many times read calls itself again within one chain of retries.
	 */
	public static final int MAX_TRIES = 3;
	/**
	 * Selectors for read's type argument; any other value leaves read with an empty Record.
	 */
	public static final int XML = 0;
	public static final int JSON = 1;

	/**
	 * Shared by all callers of read; it is zero between completed calls because every ending path
	 * resets it.
	 */
	private static int tryCounter = 0;

	public static InputStream fetch(String data) throws IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// Only spaces and carets are escaped; every other character goes into the request as
		// given.
		HttpGet request = new HttpGet(data.replace(" ", "%20").replace("^", "%5E"));
		HttpResponse response = httpClient.execute(request);			
		// The caller owns the returned stream and must close it.
		return  response.getEntity().getContent();
	}

	public static byte[] readBinary(String data) throws IOException {
		data = Global.validURL(data);

		Global.debug("Reading binary data from: " + data, 4);
		
		ByteArrayBuffer baf = new ByteArrayBuffer(1024);
        
        URL u = new URL(data);
        BufferedInputStream bis = new BufferedInputStream(u.openConnection().getInputStream(), 8192);
        
        int current = 0;
        
        // Bytes are read one at a time, but the 8 KB buffer keeps this from hitting the connection
        // on each read.
        while ((current = bis.read()) != -1) { baf.append((byte)current); }
        
        bis.close();
        
        return baf.toByteArray();
	}

	public static String downloadToFilesystem(Context context, String data, String location) throws IOException, UnsupportedEncodingException {
		data = Global.validURL(data);
		
		String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();

		// The whole path, root included, is URL-decoded, so a location of "a%20b/c.pdf" is saved
		// as "a b/c.pdf".
		File localFile = new File(URLDecoder.decode(root + File.separator + location, "UTF-8"));
		new File(localFile.getParent()).mkdirs();

		// The file is opened before the try, so a failure while connecting or reading still closes
		// it in finally.
		OutputStream os = new FileOutputStream(localFile);
		InputStream is = null;
		try {
			Global.debug("Reading binary data from: " + data + " to " + localFile.getAbsolutePath(), 6);
			URL u = new URL(data);
			is = u.openConnection().getInputStream();

			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
		} finally {
			if (is != null) is.close();
			os.close();
		}
		return localFile.getAbsolutePath();
	}

	public static void readImage(Context context, final ImageView image, final String url) {
		readImage(context, image, url, null);
	}

	public static void readImage(Context context, final ImageView image, final String url, Integer placeHolder) {
		final String cleanURL = Global.validURL(url);
		
		Object bmap = Cache.get("RemoteContent_drawable:" + cleanURL);
		if (bmap != null) {
			image.setImageDrawable((Drawable)bmap);
		} else {
			// With no placeholder given, the app's drawable named ic_launcher is looked up by name
			// and shown while loading.
			image.setImageResource(placeHolder == null ? context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName()) : placeHolder);
			// The content description marks which URL this view is currently waiting for
			image.setContentDescription(cleanURL);

			if (cleanURL != "") {
				// The Handler is bound to the calling thread's looper, so the view is updated on
				// that thread, not the download thread.
				final Handler h = new Handler() {
					@Override
					public void handleMessage(Message message) {
						// If readImage was called on the same view with a different URL in the
						// meantime, the description no longer matches; this result is then dropped
						// and not cached.
						if (cleanURL.equals(image.getContentDescription())) {
							Drawable b = (Drawable)message.obj;
							image.setImageDrawable(b);
							Cache.put("RemoteContent_drawable:" + cleanURL, b, null);
						}
					}
				};
				new Thread() {
					public void run() {
						try { 
							InputStream in = fetch(cleanURL); 
							
							if (in != null) {
								// The message code 1 is not checked by the handler; only the
								// drawable in obj is used.
								final Message m = h.obtainMessage(1, Drawable.createFromStream(in, "src")); 
	
								h.sendMessage(m); 
							}
							
							in.close();
						} catch (Exception e) { e.printStackTrace(); }
					} 
				}.start();
			}
		}
	}

	public static Bitmap readImage(String data) throws IOException {
		data = Global.validURL(data);

		InputStream is = new URL(data).openStream();
		Bitmap bitmap = BitmapFactory.decodeStream(new FlushedInputStream(is));
		is.close();
		return bitmap;
	}

	public static String readText(String data) throws MalformedURLException, IOException {
		data = Global.validURL(data);

		Global.debug("Reading text from: " + data, 4);

		InputStream is = new URL(data).openStream();
		try {
			// The stream is closed in finally whether or not reading the text fails.
			return parseText(is);
		} finally {
			is.close();
		}
	}

	public static Record readXML(String url) throws Exception {
		return readXML(url, null, null, null);
	}

	public static Record readXML(String url, String secret, Record post, Context context) throws Exception  {
		return read(XML, url, secret, post, context);
	}

	public static Record readJSON(String url, String secret, Record post, Context context) throws IOException, JSONException {
		return read(JSON, url, secret, post, context);
	}

	private static String parseText(InputStream stream) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 8192);
		StringBuilder xml = new StringBuilder();

		String line = null;                                                 
		try {                                                                
			while ((line = reader.readLine()) != null) {                    
				// Every line gets a "\n", so line endings become uniform and non-empty text always
				// ends with a newline.
				xml.append(line + "\n");
			}
		} catch (IOException e) {                                            
			e.printStackTrace();                                         
			throw e;
		}     

		String data = xml.toString();
		Global.debug(data, 6);
		return data;
	}

	public static XMLNode parseXML(InputStream stream) throws IOException {
		XMLNode.PullHandler ph = new XMLNode().new PullHandler();
		// At debug level 6 the body is read to text first, which logs it, and then parsed from
		// those bytes; otherwise the stream is parsed directly.
		return Global.isDebugValue(6) ? ph.parse(new ByteArrayInputStream(parseText(stream).getBytes())) : ph.parse(stream);
	}

	public static JSONObject parseJSON(InputStream stream) throws IOException, JSONException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 8192);
		StringBuilder json = new StringBuilder();

		String line = null;                                                 
		while ((line = reader.readLine()) != null) {    
			// Strip the byte order mark
			if (line.startsWith("\uFEFF"))
			    line = line.substring(1);
			
			// Lines are joined with no separator; this does not change valid JSON, since JSON
			// strings cannot hold raw newlines.
			json.append(line);
		}     

		Global.debug(json.toString(), 6);

		JSONObject root = null;
		try {
			root = new JSONObject(json.toString());
		} catch (JSONException ex) {
			// A body that is not an object is parsed as an array and wrapped, so "[1,2]" becomes
			// {"array":[1,2]}. If it is not an array either, the JSONException from this line goes
			// to the caller.
			JSONArray array = new JSONArray(json.toString());
			root = new JSONObject();
			root.accumulate("array", array);
		} catch (Exception e) {
		    // Any other failure is only printed, and null is returned.
		    e.printStackTrace();
		}

		return root;
	}

	private static Record read(int type, String url, String secret, Record post, Context context) throws IOException, JSONException {
		Record record = null;
		url = Global.validURL(url);
		if (url != null) {
			Global.debug("Reading JSON from: " + url, 4);
			try {
				// Without a context nothing is stored, and the default ip is used.
				SharedPreferences preferences = context != null ? PreferenceManager.getDefaultSharedPreferences(context) : null;
				// This ip is hashed into the POST token, and it is compared against any ip the
				// server sends back in meta.
				String ip = preferences != null ? preferences.getString("myIp", "127.0.0.1") : "127.0.0.1";
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpUriRequest request;
				if (post != null) {
					HttpEntity entity = createPostEntity(post, secret, ip);
					request = new HttpPost(url);
					((HttpPost)request).setEntity(entity);
				} else {
					request = new HttpGet(url);
				}

				Global.startTimer("Reading from remote content - " + url);
				
				HttpResponse response = httpClient.execute(request);			
				InputStream is = response.getEntity().getContent();

				Global.debug("Loaded in: " + Global.endTimer("Reading from remote content - " + url) + "ms", 5);

				// This empty Record is what comes back when type is neither XML nor JSON.
				record = new Record();
				switch(type) {
				case XML:
					record = parseXML(is).toRecord();
					break;
				case JSON:
					record = new Record(parseJSON(is));
					break;
				}
				is.close();

				if (record.getObject("meta") != null) {
					Record meta = record.getRecord("meta");
					if (meta != null) {
						boolean didNewIpArrive = false;
						String newIP = meta.get("ip");
						// A non-empty ip that differs from the one just used is saved for later
						// calls, when preferences are available, and marks this reply as eligible
						// for a retry.
						if (!newIP.equals("") && !newIP.equals(ip)) {
							didNewIpArrive = true;
							if (preferences != null) preferences.edit().putString("myIp", newIP).commit();
							Global.debug("IP changed to " + newIP, 4);
						}

						String error = meta.get("error");
						// Retry when the server reports an error together with a new IP
						if (tryCounter++ < MAX_TRIES && !error.equals("") && didNewIpArrive) {
							Global.debug("Trying again with new IP", 6);
							record = read(type, url, secret, post, context);
						} else {
						    if (!error.equals("")) {
						        Global.debug("Received error " + error, 3);
						    }
							// Resetting here lets the next independent call start with a full set
							// of retries.
							tryCounter = 0;
						}
					} else {
						tryCounter = 0;
					}

				} else {
					Global.debug("No meta tag in the response", 6);
					tryCounter = 0;
				}

			} catch (IOException e) {
				// The counter is reset before rethrowing, so a failed request does not use up
				// retries for later calls.
				tryCounter = 0;
				e.printStackTrace();
				throw e;

			} catch (JSONException e) {
				tryCounter = 0;
				e.printStackTrace();
				throw e;
			}
		} else {
			tryCounter = 0;
		}

		return record;
	}

	protected static Record appendPost(Record post, String secret, String ip) {
		Record result = new Record();
		if (secret != null) {
			post.remove("token");
			String postString = "";
			StringBuilder builtPostString = new StringBuilder(postString);

			for (Map.Entry<String, Object> entry : post.entrySet()) {
				Object value = entry.getValue();

				if (!(value instanceof File)) {
					builtPostString.append(value != null ? entry.getValue().toString() : "");
				}
			}

			postString = builtPostString.toString();
			postString += secret;
			postString += ip;

			result.put("token", Global.md5(postString));
		}

		return result;
	}

	private static HttpEntity createPostEntity(Record post, String secret, String ip) {
		HttpEntity result = null;
		try {
			
			if (secret != null || post != null) {
				Record append = appendPost(post, secret, ip);

				Record merged = post.merge(append);

				// The merged record appears only in this log line; the secret is never logged,
				// only "[hidden]" or null.
				Global.debug("POST: " + merged.toString(), 5);
				Global.debug("Using IP: " + ip, 6);
				Global.debug("Using SALT: " + (secret != null ? "[hidden]" : null), 6);
			}

			HashMap<String, File> fileables = new HashMap<String, File>();
			List<NameValuePair> postData = new ArrayList<NameValuePair>();
			if (post != null) {
				for (Map.Entry<String, Object> entry : post.entrySet()) {
					Object value = entry.getValue();

					// File values are set aside for multipart parts; every other value is sent as
					// its string, with null sent as "".
					if (value instanceof File) {
						fileables.put(entry.getKey(), (File)entry.getValue());
					} else {
						postData.add(new BasicNameValuePair(entry.getKey(), value != null ? value.toString() : ""));
					}
				}
			}

			// One File value is enough to switch to a multipart body. Its text fields become UTF-8
			// string parts, followed by one part per file; without files a UTF-8 URL-encoded form
			// is used.
			if (!fileables.isEmpty()) {
				result = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

				for (int i = 0; i < postData.size(); i++) {
					try {
						((MultipartEntity)result).addPart(postData.get(i).getName(), new StringBody(postData.get(i).getValue(), Charset.forName("UTF-8")));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

				for (Map.Entry<String, File> entry : fileables.entrySet()) {
					((MultipartEntity)result).addPart(entry.getKey(), new FileBody(entry.getValue()));
				}

			} else {
				result = new UrlEncodedFormEntity(postData, "UTF-8");
			}

		} catch (UnsupportedEncodingException e) {
			// An encoding failure is only printed, and null is returned as the entity.
			e.printStackTrace();
		}

		return result;
	}
}
