package net.calmerex.bettersleep.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by the service right before it re-enables the keyguard. It has no screen of its own and
 * ends as soon as it is created.
 */
public class GuardActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
