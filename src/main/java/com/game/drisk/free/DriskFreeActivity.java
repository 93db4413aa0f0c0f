/*
 * Starts MainActivity once and then closes itself. The app_launched flag is saved in the instance
 * state, so a recreated copy finishes at once instead of starting a second MainActivity.
 */
package com.game.drisk.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.game.drisk.app.MainActivity;

public class DriskFreeActivity extends Activity {
    private boolean appLaunched;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh start, so the flag begins false.
        this.appLaunched = savedInstanceState == null ? false : savedInstanceState.getBoolean("app_launched");
        if (this.appLaunched) {
            finish();
            return;
        }
        startActivity(new Intent(this, MainActivity.class));
        this.appLaunched = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume follows onCreate, so once the launch is recorded this activity finishes as soon
        // as it resumes.
        if (this.appLaunched) {
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("app_launched", this.appLaunched);
    }
}
