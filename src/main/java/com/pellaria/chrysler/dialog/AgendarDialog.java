/*
 * Shows a dialog with one tappable row per record of the given set; tapping a row passes that
 * record to the caller's listener and closes the dialog. A nonzero header string resource replaces
 * the title, and zero keeps the layout's own title.
 */
package com.pellaria.chrysler.dialog;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.R;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class AgendarDialog extends AlertDialog {
    private AppActivity mActivity;
    private RecordSet mList;

    public interface OnSelectItemListener {
        void onSelected(Record record);
    }

    public AgendarDialog(AppActivity activity, RecordSet list, final OnSelectItemListener listener, int header) {
        super(activity);
        mActivity = activity;
        mList = list;

        // show() runs before setContentView so that AlertDialog has already built its window and
        // installed its own content, which this layout then replaces; the findViewById lookups
        // below depend on this layout being set.
        show();
        setContentView(R.layout.z__dialog_agendar);

        if (header != 0)
            ((TextView) findViewById(R.id.agendar_dialog_title)).setText(header);

        LinearLayout carContainer = (LinearLayout) findViewById(R.id.agendar_list);

        for (final Record item : mList) {
            View view = mActivity.inflate(item, R.layout.z__dialog_agendar_item, carContainer);
            mActivity.applyRecordOnLayout(item, carContainer.findViewById(R.layout.z__dialog_vehicle_item));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onSelected(item);
                    dismiss();
                }
            });
            if (mList.isLast(item))
                view.findViewById(R.id.agendar_divider).setVisibility(View.GONE);
        }
    }
}
