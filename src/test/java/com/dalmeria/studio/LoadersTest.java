/*
 * Exercises AppActivity's loaders and dialogs on a StartActivity opened for TermsAndConditions.
 * Global.setDebugNetworkConnection forces the no-network path, and the After method sets it back
 * to null so offline mode does not carry into the next test. Callbacks log strings into mSeen, and
 * each test checks the whole list in order after Host.settle. Probe subclasses RemoteAsyncTask and
 * logs each hook it receives, so a run shows which outcome followed onPreExecute. Popup fills a
 * PopupDialog from the app's layouts, with title and cancel on one view and content and footer on
 * one list.
 */
package com.dalmeria.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.studio.data.RecordSet;
import com.pellaria.chrysler.API;
import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.Host;
import com.pellaria.chrysler.PleaseWait;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.dialog.ConfirmDialog;
import com.pellaria.chrysler.dialog.DialogWindow;
import com.pellaria.chrysler.start.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The loaders and dialogs on an app screen, and the outcomes of RemoteAsyncTask they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadersTest {

	private AppActivity mActivity;
	/**
	 * Outcomes in the order they arrive; each test asserts the full list.
	 */
	private final List<String> mSeen = new ArrayList<>();

	@Before
	public void open() throws Exception {
		Host.device(Host.LAT, Host.LNG);
		mActivity = Host.open(StartActivity.class, "TermsAndConditions");
	}

	@After
	public void network() {
		Global.setDebugNetworkConnection(null);
	}

	@Test
	public void pleaseWaitShowsItsDialogUntilTheCallEnds() {
		// Constructing PleaseWait starts the call at once and shows a progress dialog, which is
		// read back right after as the latest dialog.
		new PleaseWait<RecordSet>(mActivity, true) {
			public RecordSet doInBackground() throws Exception { return API.cities_index(mActivity); }
			public void onSuccess(RecordSet cities) { mSeen.add(cities.get(0).get("name") + " of " + cities.size()); }
		};
		final ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Por favor espera…", shadowOf(wait).getMessage());
		// The dialog must be dismissed once the call ends, and onSuccess must see 4 cities.
		settleUntil(() -> !wait.isShowing());
		assertEquals(Arrays.asList("Bogotá of 4"), mSeen);

		// Offline, the call never reaches onSuccess: mSeen keeps its single entry and a toast
		// reports the missing connection.
		Global.setDebugNetworkConnection(Global.NETWORK_NONE);
		new PleaseWait<RecordSet>(mActivity, true) {
			public RecordSet doInBackground() throws Exception { return null; }
			public void onSuccess(RecordSet cities) { mSeen.add("called"); }
		};
		Host.settle(0);
		assertEquals("No hay conexión a internet.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, mSeen.size());
	}

	@Test
	public void masterLoaderShowsItsStatesAndRetriesOnTap() {
		final FrameLayout target = new FrameLayout(mActivity);
		mActivity.setContentView(target);
		// Four fresh ids tie the views built in hasPreloader to the ids named in LayoutDefinition.
		final int preloader = View.generateViewId(), error = View.generateViewId(), icon = View.generateViewId(), text = View.generateViewId();
		Global.setDebugNetworkConnection(Global.NETWORK_NONE);
		MasterLoader<RecordSet> loader = new MasterLoader<RecordSet>(mActivity, 5) {
			protected LayoutDefinition defineLayout() {
				return new LayoutDefinition(target, R.string.please_wait, 0, preloader, error, icon, text, R.drawable.ic_launcher,
						R.string.network_connection_is_not_available, R.drawable.ic_launcher, R.string.network_error_occurred, R.drawable.ic_launcher, R.string.network_error_occurred);
			}

			// The caller's own preloader, built here instead of inflated.
			public View hasPreloader(View layout) {
				// The preloader and error views are built and added to target only when no layout
				// is given; a non-null layout is returned unchanged.
				if (layout == null) {
					Context c = target.getContext();
					LinearLayout errors = new LinearLayout(c);
					target.addView(layout = new LinearLayout(c));
					((ViewGroup) layout).addView(withId(new ProgressBar(c), preloader));
					((ViewGroup) layout).addView(withId(errors, error));
					errors.addView(withId(new ImageView(c), icon));
					errors.addView(withId(new TextView(c), text));
				}
				return layout;
			}

			protected boolean useFullLayout() { return true; }
			public boolean onPreExecute() { return false; }
			protected void showQuickErrorMessage(Context context, int message) { mSeen.add("quick"); }
			public RecordSet doInBackground() throws Exception { return API.cities_index(mActivity); }
			public void onSuccess(RecordSet cities) { mSeen.add(cities.size() + " cities"); }
		};
		// Offline, construction alone shows the error wrapper with the no-connection text and
		// hides the preloader.
		assertEquals(View.VISIBLE, loader.getErrorWrapper().getVisibility());
		assertEquals(View.GONE, loader.getPreloaderWrapper().getVisibility());
		assertEquals("No hay conexión a internet.", loader.getErrorTextView().getText().toString());
		// A tap while still offline fails again, now as a toast; the final mSeen shows that the
		// overridden showQuickErrorMessage is not called on this path.
		loader.getErrorWrapper().performClick();
		assertEquals("No hay conexión a internet.", ShadowToast.getTextOfLatestToast());

		Global.setDebugNetworkConnection(null);
		// Back online, a tap swaps to the preloader at once; once the cities arrive and another
		// second is settled, the preloader is hidden again.
		loader.getErrorWrapper().performClick();
		assertEquals(View.VISIBLE, loader.getPreloaderWrapper().getVisibility());
		assertEquals(View.GONE, loader.getErrorWrapper().getVisibility());
		settleUntil(() -> mSeen.size() == 1);
		Host.settle(1000);
		assertEquals(Arrays.asList("4 cities"), mSeen);
		assertEquals(View.GONE, loader.getPreloaderWrapper().getVisibility());
	}

	@Test
	public void dialogWindowsRunTheirButtonsAndTasks() {
		// ConfirmDialog shows itself on construction; its first button carries the given label and
		// closes the dialog when tapped.
		new ConfirmDialog(mActivity, R.string.informacion_mostarda, v -> mSeen.add("confirmed"), R.string.ACEPTAR);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView accept = (TextView) ((ViewGroup) confirm.findViewById(R.id.dialog_buttons)).getChildAt(0);
		assertEquals("ACEPTAR", accept.getText().toString());
		accept.performClick();
		assertFalse(confirm.isShowing());

		// The execute button's task runs only when validateTask finds text in the field.
		final DialogWindow<RecordSet> window = new DialogWindow<>(mActivity, R.layout.z__dialog_confirm);
		final TextView field = (TextView) window.findViewById(R.id.dialog_text);
		window.addExecuteButton(R.string.GUARDAR, mActivity.getResources().getDrawable(R.drawable.btn_red_small),
				R.string.emergency_message_has_been_sent_, new DialogWindow.DialogTask<RecordSet>() {
					public RecordSet doInBackground() throws Exception { return API.cities_index(mActivity); }
					public void onSuccess(RecordSet cities) { mSeen.add(cities.size() + " cities"); }
					public boolean validateTask(DialogWindow<?> dialog) { return field.length() > 0; }
				});
		View save = ((ViewGroup) window.findViewById(R.id.dialog_buttons)).getChildAt(0);
		View status = window.findViewById(R.id.dialog_status);
		// With the field empty, validation fails and the status row stays hidden.
		save.performClick();
		Host.settle(0);
		assertEquals(View.GONE, status.getVisibility());

		field.setText("Bogotá");
		Global.setDebugNetworkConnection(Global.NETWORK_NONE);
		// Offline, the status row appears with the retry text. Tapping it once online runs the
		// task again, which closes the window, logs the cities and shows the message given to
		// addExecuteButton as a toast.
		save.performClick();
		assertEquals(View.VISIBLE, status.getVisibility());
		assertEquals(mActivity.getString(R.string.network_unavailable_tap_here_to_try_again),
				((TextView) window.findViewById(R.id.dialog_message)).getText().toString());

		Global.setDebugNetworkConnection(null);
		status.performClick();
		settleUntil(() -> !window.isShowing());
		assertEquals(Arrays.asList("confirmed", "4 cities"), mSeen);
		assertEquals("El mensaje de emergencia fue enviado.", ShadowToast.getTextOfLatestToast());
	}

	/** A caller's PopupDialog on the app's list dialog: title, then content and buttons in the list. */
	@Test
	public void popupDialogFillsTheCallersTemplate() {
		// Content and footer share agendar_list. When ready fires, the list holds only the content
		// (one child), so the button added next sits at index 1.
		PopupDialog popup = new Popup("Taller", "Elige uno", true, (dialog, content) -> mSeen.add("ready " + ((ViewGroup) content).getChildCount()));
		popup.addButton(R.string.GUARDAR, (dialog, button) -> mSeen.add("saved " + ((TextView) button).getText()));
		AlertDialog dialog = popup.getDialog();
		assertEquals("Taller", ((TextView) dialog.findViewById(R.id.agendar_dialog_title)).getText().toString());
		assertEquals("Elige uno", ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString());
		ViewGroup list = (ViewGroup) dialog.findViewById(R.id.agendar_list);
		// The button runs its listener but leaves the dialog open; only the view from getCancelId,
		// here the title, closes it.
		list.getChildAt(1).performClick();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.agendar_dialog_title).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("ready 1", "saved GUARDAR"), mSeen);

	}

	/** RemoteAsyncTask: exactly one outcome, each on its path. */
	@Test
	public void remoteTaskReportsEachOutcomeOnce() throws Exception {
		// With no network, only onError_NoNetwork runs, not even onPreExecute.
		Global.setDebugNetworkConnection(Global.NETWORK_NONE);
		assertEquals(Arrays.asList("no network"), run(() -> "done", 5).mCalls);
		Global.setDebugNetworkConnection(null);

		// Waits on a latch that is never counted down, so only a timeout or a cancel can end the
		// task.
		Callable<String> forever = () -> {
			new CountDownLatch(1).await();
			return "late";
		};
		// With timeout 1 and a settle of 1000, the outcome is a timeout, not a success.
		Probe slow = run(forever, 1);
		Host.settle(1000);
		assertEquals(Arrays.asList("pre", "timeout"), slow.mCalls);

		// A loopback server that never writes makes the read hit its 100 ms socket timeout; the
		// SocketTimeoutException must count as a network timeout, not as another error.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Probe read = run(() -> {
				try (Socket socket = new Socket(silent.getInetAddress(), silent.getLocalPort())) {
					socket.setSoTimeout(100);
					return "read " + socket.getInputStream().read();
				}
			}, 5);
			settleUntil(() -> read.mCalls.size() == 2);
			assertEquals(Arrays.asList("pre", "timeout"), read.mCalls);
		}

		// A host that cannot be resolved ends in onError_Other with UnknownHostException.
		Probe unknown = run(() -> RemoteContent.readJSON("http://nowhere.example/json", null, null, mActivity).get("success"), 5);
		settleUntil(() -> unknown.mCalls.size() == 2);
		assertEquals(Arrays.asList("pre", "other UnknownHostException"), unknown.mCalls);

		Probe cancelled = run(forever, 0);
		// cancel(true) on a running task must yield onCancelled as its one outcome.
		cancelled.cancel(true);
		settleUntil(() -> cancelled.mCalls.size() == 2);
		assertEquals(Arrays.asList("pre", "cancelled"), cancelled.mCalls);

		// Cancelling the progress dialog cancels the task; success dismisses it (PleaseWait).
		Probe dropped = run(forever, 0);
		// showCancelableDialog ties the dialog to the task, so cancelling the dialog must reach
		// onCancelled.
		ProgressDialog dialog = mActivity.showCancelableDialog(dropped.getTask(), "…");
		dropped.setProgress(dialog);
		dialog.cancel();
		settleUntil(() -> dropped.mCalls.size() == 2);
		assertEquals(Arrays.asList("pre", "cancelled"), dropped.mCalls);
	}

	/** Host.settle, then the condition the settled work must have brought about. */
	public static void settleUntil(BooleanSupplier done) {
		// Settles once and checks at once, with no polling, so the work must finish within that
		// one settle.
		Host.settle(0);
		assertTrue(done.getAsBoolean());
	}

	private Probe run(Callable<String> work, int timeout) {
		// Executes a new Probe on the activity with the given timeout and returns it so its mCalls
		// can be read.
		Probe probe = new Probe(work);
		probe.execute(mActivity, timeout);
		return probe;
	}

	private static View withId(View view, int id) {
		view.setId(id);
		return view;
	}

	/**
	 * Each hook appends one tag. A run holds "pre" then exactly one outcome, except the no-network
	 * case, which holds only its own tag.
	 */
	private static class Probe extends RemoteAsyncTask<String> {
		final List<String> mCalls = new ArrayList<>();
		private final Callable<String> mWork;

		Probe(Callable<String> work) {
			mWork = work;
		}

		protected String doInBackground() throws Exception { return mWork.call(); }
		protected void onPreExecute() { mCalls.add("pre"); }
		protected void onSuccess(String result) { mCalls.add("success " + result); }
		protected void onCancelled() { mCalls.add("cancelled"); }
		protected void onError_NoNetwork() { mCalls.add("no network"); }
		protected void onError_NetworkTimeout() { mCalls.add("timeout"); }
		protected void onError_Other(Exception exception) { mCalls.add("other " + exception.getClass().getSimpleName()); }
	}

	/**
	 * Title and cancel share one view, and content and footer share the list, so buttons follow
	 * the content inside agendar_list.
	 */
	private class Popup extends PopupDialog {
		Popup(String title, Object content, boolean cancel, OnReadyListener ready) {
			super(mActivity, title, content, cancel, ready);
		}

		protected int getCancelId() { return R.id.agendar_dialog_title; }
		protected int getMessageLayout() { return R.layout.z__dialog_confirm; }
		protected int getMessageId() { return R.id.dialog_text; }
		protected int getFooterId() { return R.id.agendar_list; }
		protected int getContentId() { return R.id.agendar_list; }
		protected int getTitleId() { return R.id.agendar_dialog_title; }
		protected int getButtonLayout() { return R.layout.z__dialog_button; }
		protected int getTemplateLayout() { return R.layout.z__dialog_agendar; }
	}
}
