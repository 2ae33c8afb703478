/*
 * Builds dialogs from a shared frame into which a caller's content layout is inflated, with
 * buttons added to a row below it. Plain buttons close the dialog when their callback returns
 * true. Execute buttons instead run a DialogTask in the background while an overlay covers the
 * frame: progress while working, or a tap-to-retry message on a network or other error. On success
 * the task gets its result, the dialog closes and the completion message is shown.
 */
package com.pellaria.chrysler.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.R;
import com.dalmeria.studio.RemoteAsyncTask;

@SuppressLint("InflateParams")
public class DialogWindow<RESULT> extends AlertDialog {
    private final AppActivity mActivity;
    private final View mContentView;

    private enum State {
        IDLE, WORKING, NO_NETWORK, ERROR
    }

    /**
     * Return true to dismiss the dialog after the click, or false to keep it open.
     */
    public interface OnButtonClickListener {
        boolean onButtonClicked(DialogWindow<?> dialog, TextView button);
    }

    public interface DialogTask<RESULT> {
        /**
         * Carga la tarea a realizar en segundo plano. Se ejecuta solo si
         * {@link #validateTask(DialogWindow)} devuelve true.
         *
         * @return El resultado de la tarea.
         */
        public RESULT doInBackground() throws Exception;

        /**
         * Carga la tarea a realizar en el hilo principal. Solo se ejecuta si lo especificado en
         * {@link #doInBackground()} termino sin error.
         *
         * @param result El resultado devuelto por {@link #doInBackground()}.
         */
        public void onSuccess(RESULT result);

        /**
         * Ejecuta en el hilo primario, antes de iniciar la tarea. Permite cancelar la tarea.
         *
         * @return true si se acepta la tarea, false si debe interrumpirse la tarea.
         */
        public boolean validateTask(DialogWindow<?> dialog);
    }

    public DialogWindow(AppActivity activity, int contentLayout) {
        super(activity);
        mActivity = activity;
        // show() comes first because AlertDialog installs its own content when first shown;
        // calling setContentView afterwards replaces that content with the frame layout.
        show();

        mContentView = getLayoutInflater().inflate(R.layout.z__dialog, null, false);
        setContentView(mContentView);
        // AlertDialog may set these flags when its own content has no text field; clearing them
        // lets fields in the content take focus and keyboard input, while the soft input mode
        // keeps the keyboard closed when the dialog opens.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // With a parent given, View.inflate attaches the layout and returns the parent, so the
        // wrap-content params are set on dialog_content itself.
        View.inflate(activity, contentLayout, (ViewGroup) findViewById(R.id.dialog_content))
                .setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public AppActivity getActivity() {
        return mActivity;
    }

    @SuppressLint("NewApi")
    public void addButton(int caption, Drawable drawable, final OnButtonClickListener onButtonClickListener) {
        final TextView button = (TextView) View.inflate(mActivity, R.layout.z__dialog_button, null);

        float scale = mActivity.getResources().getDisplayMetrics().density;
        // Converts dp to pixels rounded to the nearest value: at density 2.0, 8 dp gives
        // (int)(16.5) = 16 px and 30 dp gives (int)(60.5) = 60 px.
        int dpMargin = (int) (8 * scale + 0.5f);
        int dpPadding = (int) (8 * scale + 0.5f);
        int dpPaddingx = (int) (30 * scale + 0.5f);

        // setBackground exists from API 16, and older versions fall back to setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            button.setBackground(drawable);
        } else {
            button.setBackgroundDrawable(drawable);
        }
        button.setPadding(dpPaddingx, dpPadding, dpPaddingx, dpPadding);
        button.setText(caption);

        button.setTextSize(13);
        ((ViewGroup) findViewById(R.id.dialog_buttons)).addView(button);

        button.setText(caption);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog passed to the listener is this window, and it is dismissed only on a
                // true return.
                if (onButtonClickListener.onButtonClicked(DialogWindow.this, button))
                    dismiss();
            }
        });
    }

    public void addExecuteButton(int caption, Drawable drawable, final int completedMessage, final DialogTask<RESULT> dialogTask) {
        addButton(caption, drawable, new OnButtonClickListener() {
            @Override
            public boolean onButtonClicked(final DialogWindow<?> dialog, TextView button) {
                // The callback returns false in every case, so the dialog stays open while the
                // task runs and runTask dismisses it on success. A false validateTask leaves the
                // dialog unchanged.
                if (dialogTask.validateTask(dialog))
                    runTask(completedMessage, dialog, dialogTask);
                return false;
            }
        });
    }

    /**
     * Each call starts a new RemoteAsyncTask; retries come back here directly and so skip
     * validateTask.
     */
    private void runTask(final int completedMessage, final DialogWindow<?> dialog, final DialogTask<RESULT> dialogTask) {
        new RemoteAsyncTask<RESULT>() {
            @Override
            protected void onPreExecute() {
                setState(State.WORKING, completedMessage, dialog, dialogTask);
            }

            @Override
            protected RESULT doInBackground() throws Exception {
                return dialogTask.doInBackground();
            }

            @Override
            protected void onSuccess(RESULT result) {
                // The task sees its result before the dialog closes, and completedMessage is then
                // passed to the activity's showToast.
                dialogTask.onSuccess(result);
                dialog.dismiss();
                getActivity().showToast(completedMessage);
            }

            @Override
            protected void onCancelled() {
            }

            @Override
            protected void onError_NoNetwork() {
                setState(State.NO_NETWORK, completedMessage, dialog, dialogTask);
            }

            @Override
            protected void onError_NetworkTimeout() {
                setState(State.ERROR, completedMessage, dialog, dialogTask);
            }

            @Override
            protected void onError_Other(Exception exception) {
                setState(State.ERROR, completedMessage, dialog, dialogTask);
            }
        }.execute(mActivity, 0);
    }

    private void setState(State status, int completedMessage, DialogWindow<?> dialog, DialogTask<RESULT> dialogTask) {
        final View frame = findViewById(R.id.dialog_frame);
        View statusView = findViewById(R.id.dialog_status);
        View barProgress = findViewById(R.id.dialog_progress);
        TextView txtMessage = (TextView) findViewById(R.id.dialog_message);

        if (status == State.IDLE) {
            statusView.setVisibility(View.GONE);
        } else {
            statusView.setVisibility(View.VISIBLE);
            // The overlay takes the frame's measured size so it covers the whole dialog body; this
            // relies on the frame being laid out, which holds once the dialog is showing.
            statusView.setLayoutParams(new FrameLayout.LayoutParams(frame.getMeasuredWidth(), frame.getMeasuredHeight()));

            barProgress.setVisibility((status == State.WORKING) ? View.VISIBLE : View.GONE);
            txtMessage.setVisibility(View.VISIBLE);

            // WORKING falls to default, which removes any retry listener, hides the message and
            // clears the error icon left by an earlier ERROR.
            switch (status) {
                case NO_NETWORK: {
                    txtMessage.setText(R.string.network_unavailable_tap_here_to_try_again);
                    statusView.setOnClickListener(tryAgain(completedMessage, dialog, dialogTask));
                    break;
                }
                case ERROR: {
                    txtMessage.setText(R.string.a_network_error_has_occured_tap_here_to_try_again);
                    txtMessage.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_launcher, 0, 0);
                    statusView.setOnClickListener(tryAgain(completedMessage, dialog, dialogTask));
                    break;
                }
                default: {
                    statusView.setOnClickListener(null);
                    txtMessage.setVisibility(View.GONE);
                    txtMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Builds a listener that reruns the same task with the same message and dialog, putting the
     * overlay back into WORKING.
     */
    private View.OnClickListener tryAgain(final int completedMessage, final DialogWindow<?> dialog, final DialogTask<RESULT> dialogTask) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runTask(completedMessage, dialog, dialogTask);
            }
        };
    }

    /**
     * Returns the root of the shared frame layout, not the caller's content layout.
     */
    public View getContentView() {
        return mContentView;
    }
}
