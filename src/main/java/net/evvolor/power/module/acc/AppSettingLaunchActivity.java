package net.evvolor.power.module.acc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The bridge between a force-stop run and the system's App-info pages (no UI of its own, one
 * instance in the app's task). AppAccUtils starts it with action.start_activity and the details
 * intent in action.start_activity_extra: it opens that page, which stacks above it. At the end of
 * the run AppAccUtils starts it with "reset": the pages above it are cleared and it closes, so the
 * user is back in the app.
 */
public class AppSettingLaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        if ("action.start_activity".equals(intent.getAction())) {
            Intent details = intent.getParcelableExtra("action.start_activity_extra");
            startActivity(details);
        } else {
            finish();
        }
    }
}
