/*
 * Routes app launch: on the first run it shows a welcome screen whose add-account button records
 * that the welcome was seen and moves on to the Welcome activity; on later runs it forwards to
 * Welcome at once and finishes. The first-run state is the isFirstRun boolean in the
 * SeedMailConfig preferences, which counts as true when absent.
 */
package com.melbetra.seedmail.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zenlefen.email.activity.Welcome;
import com.flurry.android.FlurryAgent;
import com.melbetra.seedmail.R;
import com.melbetra.seedmail.utils.MySharedPreferences;

public class WelcomeActivity extends Activity {
    private Button btnAddAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MySharedPreferences.init_SP_Instance(this, "SeedMailConfig");
        boolean isFirstRun = MySharedPreferences.get_Boolean("isFirstRun", true);
        if (isFirstRun) {
            // Must come before setContentView, which would otherwise fix the window features.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.welcome_activity);

            btnAddAccount = (Button) findViewById(R.id.weclome_add_account);
            btnAddAccount.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Dims the button while pressed; release restores it, clears the first-run
                    // flag so later launches skip this screen, and moves on.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setAlpha(0.3f);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.setAlpha(1f);
                        MySharedPreferences.init_SP_Instance(WelcomeActivity.this, "SeedMailConfig");
                        MySharedPreferences.put_Boolean("isFirstRun", false);
                        Intent mainIntent = new Intent(WelcomeActivity.this, Welcome.class);
                        WelcomeActivity.this.startActivity(mainIntent);
                        WelcomeActivity.this.finish();

                    }
                    // Returning false leaves the event unconsumed so the button's normal touch
                    // handling still runs.
                    return false;
                }
            });
        } else {
            Intent mainIntent = new Intent(this, Welcome.class);
            startActivity(mainIntent);
            finish();
        }
    }

    @Override
    protected void onStart() {
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        super.onStart();
    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

}
