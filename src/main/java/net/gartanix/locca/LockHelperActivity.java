package net.gartanix.locca;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A trampoline launcher entry. It starts LockActivity and closes itself as soon as it resumes, so
 * nothing of it stays on screen.
 */
public class LockHelperActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, LockActivity.class);
        startActivity(intent);
    }

    /**
     * Closes on its first resume, after onCreate has already started LockActivity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        finish();
    }
}
