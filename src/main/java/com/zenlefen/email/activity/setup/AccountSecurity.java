/*
 * Shows a security-hold message with an OK button that closes the screen, all built in code
 * without a layout file. actionUpdateSecurityIntent returns a plain intent that starts this
 * activity.
 */
package com.zenlefen.email.activity.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbetra.seedmail.R;

/**
 * Tells that the account is on security hold; its button finishes the screen.
 */
public class AccountSecurity extends Activity {

    public static Intent actionUpdateSecurityIntent(Context context, long accountId, boolean showDialog) {
        return new Intent(context, AccountSecurity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The vertical orientation stacks the message text above the button in the order they are
        // added.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(R.string.account_security_hold);
        layout.addView(text);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Finishing returns to whichever screen started this one.
                finish();
            }
        });
        layout.addView(ok);
        setContentView(layout);
    }
}
