package com.dalmeria.studio;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Lists the application's windows to the hierarchy viewer on the loopback address, port 4939.
 * Used at debug level 7 only. Commands, one a connection: LIST answers "hash title" for every
 * window, one a line, then DONE.; GET_FOCUS answers the focused window's line.
 */
public class ViewServer implements Runnable {

	private static final int PORT = 4939;

	private static ViewServer mInstance = null;

	private final Set<Activity> mWindows = new LinkedHashSet<Activity>();
	private Activity mFocused = null;

	public static synchronized ViewServer get(Context context) {
		if(mInstance == null) {
			mInstance = new ViewServer();
			Thread thread = new Thread(mInstance, "ViewServer");
			thread.setDaemon(true);
			thread.start();
		}
		return mInstance;
	}

	public void addWindow(Activity activity) {
		synchronized(mWindows) {
			mWindows.add(activity);
		}
	}

	public void removeWindow(Activity activity) {
		synchronized(mWindows) {
			mWindows.remove(activity);
			if(mFocused == activity) {
				mFocused = null;
			}
		}
	}

	public void setFocusedWindow(Activity activity) {
		synchronized(mWindows) {
			mFocused = activity;
		}
	}

	private static String line(Activity window) {
		// The title is read when asked, as screens set it after they are added
		return Integer.toHexString(System.identityHashCode(window)) + " " + window.getTitle() + "\n";
	}

	@Override
	public void run() {
		ServerSocket server;

		try {
			server = new ServerSocket(PORT, 10, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			Log.w("ViewServer", "Cannot listen on port " + PORT, e);
			return;
		}

		while(true) {
			try {
				Socket client = server.accept();

				try {
					String command = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8")).readLine();
					StringBuilder answer = new StringBuilder();

					synchronized(mWindows) {
						if("LIST".equalsIgnoreCase(command)) {
							for(Activity window : mWindows) {
								answer.append(line(window));
							}
							answer.append("DONE.\n");
						} else if("GET_FOCUS".equalsIgnoreCase(command)) {
							answer.append(mFocused != null ? line(mFocused) : "\n");
						}
					}

					Writer out = new OutputStreamWriter(client.getOutputStream(), "UTF-8");
					out.write(answer.toString());
					out.flush();
				} finally {
					client.close();
				}
			} catch (IOException e) {
				Log.w("ViewServer", "Client failed", e);
			}
		}
	}
}
