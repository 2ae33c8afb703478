/*
 * Acts as a relay activity: it loads the class named in the "_activity" extra, starts it for
 * result with the same extras, then passes the child's result code and data back to its own caller
 * and finishes. Without that extra it calls startApplication and finishes; an unknown class name
 * finishes with an error message.
 */
package com.dalmeria.studio;

import android.content.Intent;
import android.os.Bundle;

import com.pellaria.chrysler.AppActivity;

public class Dispatcher extends AppActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mSkipTriggerAction = true;
		super.onCreate(savedInstanceState);

		try {
			resetApplication = false;

			if (mIntent.getStringExtra("_activity") == null) {
				startApplication();
				finish();
				return;
			}

			Intent activityIntent = new Intent(this, Class.forName(mIntent.getStringExtra("_activity")));
			activityIntent.putExtras(getIntent().getExtras());

			startActivityForResult(activityIntent, 12);
		} catch (ClassNotFoundException e) {
			finish("Examplesoft Studio: Requested activity class not found!");
			e.printStackTrace();
		}
	}

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
		finish();
    }
}
