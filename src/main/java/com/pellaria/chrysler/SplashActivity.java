package com.pellaria.chrysler;

import android.os.Handler;
import android.view.View;

import com.pellaria.chrysler.account.AccountActivity;
import com.pellaria.chrysler.start.StartActivity;
import com.dalmeria.studio.data.SharedStorage;

public class SplashActivity extends AppActivity{

    private final Handler mHandler = new Handler();

    public void __Index() {
        layout = null;
        setContentView(R.layout.splash__index);

        // After 2500 ms, goes to the Dashboard when a token exists and the session has not
        // expired, otherwise to Login. The splash is finished either way, and a splash closed
        // before then starts neither.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(User.isLoggedIn(SplashActivity.this) && isSessionActive()) {
                    triggerAction(StartActivity.class, "Dashboard");
                }else {
                    triggerAction(AccountActivity.class, "Login");
                }
                finish();
            }
        }, 2500);

    }

    public void __Intro() {
        layout = null;
        setContentView(R.layout.splash__intro);

        onClick(R.id.btn_saltar,new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * session_key holds an expiry time in epoch milliseconds. A missing key counts as active, and
     * a stored 0 counts as expired.
     */
    public Boolean isSessionActive(){

        if(SharedStorage.contains(this,"session_key")){

            Long session_time = SharedStorage.getLong(this,"session_key",0L);

            if(session_time > System.currentTimeMillis()){
                //Session sigue activa
                return true;
            }else{
                //Session expiro
                return false;
            }

        }

        return true;

    }

}
