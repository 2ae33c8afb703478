/*
 * Builds a developer menu screen entirely in code: a scroll view holding one vertical layout,
 * filled with headed groups of buttons. The buttons set or clear the debug network override in
 * Global, open DBAdmin, reset the synchronization timer, clear or upload the device log, print the
 * signing key hashes and open the system uninstall prompt. mBaseLayout is created in __Index, and
 * addGroup and addOption append to it, so __Index must run before either helper. Log upload runs
 * in a RemoteAsyncTask behind a comment dialog, and the activity closes only when the server
 * reports success.
 */
package com.dalmeria.studio;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.studio.data.DBAdmin;
import com.dalmeria.studio.data.Record;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DevelopmentActivity extends DalmeriaActivity {

	/**
	 * Root container for every group and button; null until __Index assigns it, so addGroup or
	 * addOption called earlier throws a NullPointerException.
	 */
	public LinearLayout mBaseLayout;

	/**
	 * The inherited lifecycle hooks are left empty, and triggerOnResume returns an empty array, so
	 * this screen adds no work around actions or on resume.
	 */
	@Override protected void beforeAction() {}
	@Override protected void afterAction() {}
	
	@Override protected String[] triggerOnResume() { return new String[0]; }

	@Override protected void startApplication() {}
	@Override protected void onAlways() {}

	/**
	 * Most option handlers finish the activity right after acting; log sending, key hash printing
	 * and uninstall leave the screen open.
	 */
	public void __Index() {

		final ScrollView masterScrollView = new ScrollView(this);
		// A ScrollView may host only one direct child, so all groups go into the single vertical
		// layout added below.
		setContentView(masterScrollView);

		mBaseLayout = new LinearLayout(this);
		mBaseLayout.setOrientation(LinearLayout.VERTICAL);
		mBaseLayout.setPadding(20, 20, 20, 20);
		masterScrollView.addView(mBaseLayout);

		ViewGroup networkOptions = addGroup("Network options");
		addOption(networkOptions, "Auto", new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Passing null clears the override, so Global.getNetworkConnection queries the
				// ConnectivityManager again.
				Global.setDebugNetworkConnection(null);
				finish();
			}
		});

		addOption(networkOptions, "None", new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Forcing NETWORK_NONE makes Global.hasNetworkConnection return false, because it
				// requires a value of at least NETWORK_MOBILE.
				Global.setDebugNetworkConnection(Global.NETWORK_NONE);
				finish();
			}
		});

		addOption(networkOptions, "Mobile", new View.OnClickListener() {
			@Override public void onClick(View v) {
				Global.setDebugNetworkConnection(Global.NETWORK_MOBILE);
				finish();
			}
		});

		addOption(networkOptions, "WiFi", new View.OnClickListener() {
			@Override public void onClick(View v) {
				Global.setDebugNetworkConnection(Global.NETWORK_WIFI);
				finish();
			}
		});

		ViewGroup databaseOptions = addGroup("Database adminstration");
		addOption(databaseOptions, "DbAdmin", new View.OnClickListener() {
			@Override public void onClick(View v) {
				triggerAction(DBAdmin.class, "DBAdmin");
				finish();
			}
		});

		addOption(databaseOptions, "Reset Synchronization timer", new View.OnClickListener() {
			@Override public void onClick(View v) {
				Synchronization.resetTime(DevelopmentActivity.this);
				finish();
			}
		});


		ViewGroup logOptions = addGroup("Info");
		addOption(logOptions, "Clear log", new View.OnClickListener() {
			@Override public void onClick(View arg0) {
				try {
					// waitFor blocks the UI thread until "logcat -c" exits; any failure is
					// swallowed and the success toast still shows.
					Runtime.getRuntime().exec("logcat -c").waitFor();
				} catch (Exception e) {
					// Clearing the log is best effort
				}
				
				showToast("Log cleared successfully");
				finish();
		    }
		});

		addOption(logOptions, "Send log to Examplesoft", new View.OnClickListener() {
			@Override public void onClick(View arg0) {
				sendLog();
		    }
		});

		ViewGroup utilityOptions = addGroup("Utilities");
		addOption(utilityOptions, "Print key hash", new View.OnClickListener() {
			@Override public void onClick(View arg0) {
				try {
					// GET_SIGNATURES fills info.signatures with the signing certificates; each is
					// digested with SHA-1 and Base64 encoded, and DEFAULT flags append a trailing
					// newline.
					PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
					for (Signature signature : info.signatures) {
						MessageDigest md = MessageDigest.getInstance("SHA");
						md.update(signature.toByteArray());
						String hash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
						Log.e("KeyHash", hash);
						showToast(hash);
					}
				} catch (Exception e) {
					// Failures are only printed to the stack trace; the user sees no toast.
					e.printStackTrace();
				}
			}
		});

		addOption(utilityOptions, "Uninstall applicaiton", new View.OnClickListener() {
			@Override public void onClick(View v) {
				// ACTION_DELETE with a "package:" URI asks the system to show its uninstall prompt
				// for this app.
				triggerIntent(Intent.ACTION_DELETE, "package:" + DevelopmentActivity.this.getPackageName());
			}
		});
	}

	/**
	 * The group is attached to mBaseLayout before it is returned, so groups appear in the order
	 * they are created.
	 */
	public ViewGroup addGroup(String header) {
		LinearLayout group = new LinearLayout(this);
		group.setOrientation(LinearLayout.VERTICAL);

		TextView headerView = new TextView(this);
		headerView.setGravity(Gravity.CENTER_HORIZONTAL);
		headerView.setPadding(0, 25, 0, 10);
		headerView.setText(header);

		group.addView(headerView);

		mBaseLayout.addView(group);
		return group;
	}

	public void addOption(ViewGroup parent, String label, View.OnClickListener onClickListener) {
		Button button = new Button(this); 
		button.setText(label);
		mBaseLayout.addView(button);

		button.setOnClickListener(onClickListener);
	}

	/**
	 * Send the device log, with an optional comment, to the developers' server.
	 */
	private void sendLog() {
		// Below API level 14 the upload is refused unless READ_LOGS is granted; from level 14 on
		// no permission is checked.
		if (Build.VERSION.SDK_INT < 14 && checkCallingOrSelfPermission(Manifest.permission.READ_LOGS) != PackageManager.PERMISSION_GRANTED) {
			showToast("Error: Not enough permissions to read the logs", true);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Additional comment");

		// The field is final so the Send handler reads its text when the button is pressed, not
		// when the dialog is built.
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
		builder.setView(input);

		builder.setPositiveButton("Send", new DialogInterface.OnClickListener() { 
			@Override public void onClick(DialogInterface dialog, int which) {
				final String comment = input.getText().toString();

				new RemoteAsyncTask<Boolean>() {

					/**
					 * Command string.
					 */
					final String COMMAND = "logcat -d -v time *:V";

					@Override 
					protected void onPreExecute() {
						setProgress(showCancelableDialog(getTask(), "Please wait..."));
					}

					// Cancelling shows nothing and leaves the screen open.
					@Override protected void onCancelled() {}
					@Override protected void onError_NoNetwork() {
						showToast("Error: Sending logs reqires active network connection", true);
					}
					@Override protected void onError_NetworkTimeout() {
						showToast("Error: The server is taking to long to respond, log sending aborted", true);
					}
					@Override protected void onError_Other(Exception e) {
						showToast("Error: Unknown error occured white communicating with the server", true);
					}

					@Override 
					protected Boolean doInBackground() throws Exception {
						StringBuilder log = new StringBuilder();

						// The -d flag makes logcat dump the buffer and exit, so readLine reaches
						// end of stream; without it the loop would wait on a live stream.
						Process process = Runtime.getRuntime().exec(COMMAND);
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
						String oneLine;

						try {
							while ( (oneLine = bufferedReader.readLine()) != null ) {
								log.append(oneLine);
								log.append("\n");
							}
						} finally {
							// Runs even if reading throws, so the reader is closed and the logcat
							// process destroyed either way.
							bufferedReader.close();
							process.destroy();
						}

						// The timestamp uses Locale.US so the digits stay ASCII whatever the
						// device locale.
						Record data = new Record(
							"package", getPackageName(),
							"time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()),
							"comment", comment,
							"log", log.toString()
						);

						// The server's "success" flag becomes the task's Boolean result, handled
						// in onSuccess.
						return RemoteContent.readJSON("http://logs.example/json/tools/logs/__capture", null, data, DevelopmentActivity.this).getBool("success");
					}

					@Override protected void onSuccess(Boolean result) {
						if (result) {
							showToast("Logs have been successfully sent to Examplesoft");
							finish();
						} else {
							// A false result is routed to the generic error toast with a null
							// exception, and the activity stays open.
							onError_Other(null);
						}
					}
				}.execute(DevelopmentActivity.this, 60);
			}
		});
		builder.show();

		// Called after show so the keyboard opens for the comment field already on screen.
		showKeyboard(input);
	}
}
