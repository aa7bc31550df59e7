/*
 * Shows the welcome layout; tapping the start button opens SignActivity and finishes this screen,
 * so going back from sign-in does not return here.
 */
package com.obdevio.callwo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.user.SignActivity;

/**
 * Shown once, on the first start (LoadingActivity decides); its button leads to sign-in.
 */
public class WelcomeActivity extends BaseFragmentActivity {

    @Override
    protected int getContainer() {
        return R.layout.activity_welcome;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The click is bound through the base activity's AQuery helper, by view id.
        getAQuery().id(R.id.welcome_start).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WelcomeActivity.this, SignActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
