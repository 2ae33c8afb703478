package com.pellaria.chrysler.start;

import android.os.Handler;
import android.view.View;

import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.R;
import com.dalmeria.studio.data.SharedStorage;
import com.dalmeria.studio.view.LockingHorizontalScrollView;

/**
 * Runs two swipeable intro screens. Each one watches its pager, and once the last page is reached
 * it sets its own SharedStorage flag after a 100 ms delay and closes. StartActivity's dashboard
 * reads the "instructions_shown" flag to decide whether to open the first screen.
 */
public class InstructionsActivity extends AppActivity {
    public void __Instructions() {
        layout = null;
        setContentView(R.layout.instructions__index);

        final LockingHorizontalScrollView wrapper = (LockingHorizontalScrollView) findViewById(R.id.wrapper);
        wrapper.addOnChangeListener(new LockingHorizontalScrollView.OnChangeListener() {
            public void onChange(LockingHorizontalScrollView wrapper, Integer position, Integer reference) {
                // Fires on the last page only: with four pages that is position 3, since positions
                // count from 0.
                if ( wrapper.wide.getChildCount() - 1 == position ) {
                    // The flag and the finish run 100 ms after the change, not inside the listener
                    // call.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // Once this flag is set, the dashboard stops opening the instructions
                            // screen.
                            SharedStorage.put(InstructionsActivity.this, "instructions_shown", true);
                            finish();
                        }
                    }, 100);
                }
            }
        });
    }
    
    public void __Prelogin() {
        layout = null;
        setContentView(R.layout.instructions__prelogin);
        
        // The intro text's link opens an external page through triggerIntent.
        handleLinkText(R.id.txt_intro_1, R.string.intro_text_1__link, new View.OnClickListener() {
            public void onClick(View view) {
                triggerIntent("http://www.benefits-program.example");
            }
        });

        final LockingHorizontalScrollView wrapper = (LockingHorizontalScrollView) findViewById(R.id.wrapper);
        wrapper.addOnChangeListener(new LockingHorizontalScrollView.OnChangeListener() {
            public void onChange(LockingHorizontalScrollView wrapper, Integer position, Integer reference) {
                // Same last-page rule as the instructions screen, but it sets a different flag.
                if ( wrapper.wide.getChildCount() - 1 == position ) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            SharedStorage.put(InstructionsActivity.this, "prelogin_screen_shown", true);
                            finish();
                        }
                    }, 100);
                }
            }
        });
    }
}
