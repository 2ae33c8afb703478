package com.pellaria.chrysler;

import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellaria.chrysler.account.AccountActivity;
import com.pellaria.chrysler.agendar.AgendarActivity;
import com.pellaria.chrysler.views.MenuView;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Base of every app activity. A screen goes into the frame z__frame (header, side menu, footer)
 * unless its action sets layout to null before setContentView, which makes it full screen.
 */
public abstract class AppActivity extends DalmeriaActivity {

	@Override
	protected void startApplication() {
		triggerAction(SplashActivity.class, "Index");
	}

	/**
	 * Every action starts with the frame; a full-screen action sets layout to null after this.
	 */
	@Override
	protected void beforeAction() {
		setContentLayout(R.layout.z__frame, R.id.main_content);
	}

	/**
	 * The footer buttons open the two screens that no other screen links to.
	 */
	@Override
	protected void afterAction() {
		onClick(R.id.btn_footer_agendar, triggerActionOnClick(AgendarActivity.class, "Agendar"));
		onClick(R.id.btn_footer_amigo, triggerActionOnClick(AccountActivity.class, "SubscribeAFriend", false));
	}

	/**
	 * The menu keeps the city it was attached with, so a Dashboard resumed after the city changed
	 * reloads.
	 */
	@Override
	protected void onAlways() {
		MenuView menu = (MenuView) findViewById(R.id.menu);
		if (menu != null && menu.checkIfCityChanged()) {
			refresh();
		}
	}

	public void setContentView(String title, int layoutResID) {
		setContentView(layoutResID);
		TextView header = (TextView) findViewById(R.id.header_title);
		if (header != null) {
			header.setText(title);
		}
	}

	public void setContentView(int title, int layoutResID) {
		setContentView(getString(title), layoutResID);
	}

	/**
	 * The text followed by the selected city, upper-cased in Locale.ENGLISH so the result doesn't
	 * depend on the device locale.
	 */
	public String withSelectedCity(int text) {
		return getString(text) + " " + User.getUserSelectedCityName(this).toUpperCase(Locale.ENGLISH);
	}

	public void setContentView(int title, Record data, int layoutResID) {
		setContentView(getString(title), layoutResID);
		applyRecordOnLayout(data, null);
	}

	public ViewGroup getLeftSideContainer() {
		return (ViewGroup) findViewById(R.id.header_left);
	}

	public ViewGroup getRightSideContainer() {
		return (ViewGroup) findViewById(R.id.header_right);
	}

	/**
	 * Shows the message in the red bar under the header, or hides the bar.
	 */
	public void toggleErrorMessage(boolean show, int message) {
		TextView error = (TextView) findViewById(R.id.error_message);
		if (show) {
			error.setText(message);
		}
		error.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void toggleErrorMessage() {
		toggleErrorMessage(false, 0);
	}

	/**
	 * Opens the side menu when it is closed and closes it when it is open.
	 */
	public OnClickListener getMenuListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MenuView) findViewById(R.id.menu)).toggle(null);
			}
		};
	}

	/**
	 * Puts "distance" (whole metres from the device) and "distance_txt" ("850 m", "2,3 km") from
	 * "gps_location". A record with "locations" gives each location its own and takes the nearest.
	 * Without a usable position the distance is Integer.MAX_VALUE and the text empty.
	 */
	public void putDistance(Record record) {
		int distance = Integer.MAX_VALUE;

		if (record.containsKey("locations")) {
			RecordSet locations = record.getRecordSet("locations");
			for (Record location : locations) {
				putDistance(location);
				distance = Math.min(distance, location.getInt("distance"));
			}
			// Kept as the same set, so sorting it later sorts the record's own locations.
			record.put("locations", locations);
		} else {
			Double metres = Global.getDistance(this, record.get("gps_location"));
			if (metres != null) {
				distance = (int) Math.round(metres);
			}
		}

		record.put("distance", distance);
		record.put("distance_txt", distance == Integer.MAX_VALUE ? ""
				: distance < 1000 ? distance + " m"
				: String.format(new Locale("es"), "%.1f km", distance / 1000f));
	}

	/**
	 * Puts "alert_text", the validity line from "valid_until" (yyyy-MM-dd), or "" without one.
	 */
	public void putExpirationAlertText(Record benefit) {
		String text = "";
		try {
			text = getString(R.string.valido_hasta_) + " " + new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(
					new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(benefit.get("valid_until")));
		} catch (Exception e) {
			// No validity date: no text.
		}
		benefit.put("alert_text", text);
	}

	/**
	 * Shows the benefit's "alert_text" in the view with its date marked, or hides the view.
	 */
	public void markValidUntil(View view, Record benefit) {
		if (!(view instanceof TextView)) {
			return;
		}
		String text = benefit.get("alert_text");
		if (text.equals("")) {
			view.setVisibility(View.GONE);
			return;
		}
		SpannableString marked = new SpannableString(text);
		int date = Math.min(getString(R.string.valido_hasta_).length() + 1, text.length());
		marked.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.txt_color_red)), date, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		((TextView) view).setText(marked);
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Both views open the location ("lat,lng") in a maps app.
	 */
	public void prepareDetailsMapViewAndAction(View mapButton, View name, String gpsLocation) {
		final String position = gpsLocation.replace(" ", "");
		OnClickListener open = new OnClickListener() {
			@Override
			public void onClick(View v) {
				triggerIntent("geo:" + position + "?q=" + position);
			}
		};
		onClick(mapButton, open);
		onClick(name, open);
	}

	public OnClickListener getPhoneActionListener(final String phone) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Encoded, so a short code such as "#322" is not read as a URI fragment.
				triggerIntent(Intent.ACTION_DIAL, "tel:" + Uri.encode(phone));
			}
		};
	}

	public void handleLinkText(int viewId, int underlinedPartRes, OnClickListener listener) {
		handleLinkText(findViewById(viewId), getString(underlinedPartRes), listener);
	}

	/**
	 * Underlines the part of the view's text and makes it call the listener.
	 */
	public void handleLinkText(View view, String underlinedPart, OnClickListener listener) {
		link(view, underlinedPart, R.color.txt_color_red, true, listener);
	}

	public boolean isFirstTimeStarted() {
		return getSharedBoolean("first_time_started", true);
	}

	public void setIsFirstTimeStarted(boolean firstTime) {
		putShared("first_time_started", firstTime);
	}
}
