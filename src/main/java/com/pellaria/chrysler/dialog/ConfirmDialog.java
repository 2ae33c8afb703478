/*
 * Shows a message with a single red button. Tapping it runs the caller's listener with the button
 * view and then closes the dialog, because the button callback returns true to DialogWindow.
 */
package com.pellaria.chrysler.dialog;

import android.view.View;
import android.widget.TextView;

import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.R;

public class ConfirmDialog extends DialogWindow {
    private AppActivity mActivity;

    public ConfirmDialog(AppActivity activity, int text, final View.OnClickListener onConfirm, int textButton) {
        super(activity, R.layout.z__dialog_confirm);
        mActivity = activity;

        ((TextView) findViewById(R.id.dialog_text)).setText(text);

        addButton(textButton, activity.getResources().getDrawable(R.drawable.btn_red_small), new OnButtonClickListener() {
            @Override
            public boolean onButtonClicked(DialogWindow<?> dialog, TextView button) {
                onConfirm.onClick(button);
                return true;
            }
        });
    }
}
