/*
 * Sets up shared behaviour for the app's activities. It locks the screen to portrait when a
 * boolean resource asks for it, and it turns off transition animations when starting another
 * activity or being destroyed. It also shows one progress dialog at a time and short toasts. Both
 * show methods and dismissProgressDialog work on the same progressDialog field, so a subclass
 * shows the dialog before slow work and dismisses it afterward.
 */
package com.dravatro.kingscanner.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dravatro.kingscanner.R;
import com.dravatro.kingscanner.ui.dialog.ProgressDialog;
import com.dravatro.kingscanner.util.Logger;

public class BaseActivity extends AppCompatActivity {

    /**
     * Holds the dialog most recently created by either show method, and dismissProgressDialog acts
     * only on this one.
     */
    private ProgressDialog progressDialog;

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag comes from resources, so resource qualifiers can set it per device; when it is
        // false, the requested orientation is left as it was.
        final boolean portraitOnly = getResources().getBoolean(R.bool.portrait_only);
        if (portraitOnly) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing 0 for both arguments asks for no enter or exit animation.
        overridePendingTransition(0, 0);
    }

    public void showProgressDialog(String description) {
        try {
            // A dialog is created only when none is showing, so a second call while one is up
            // keeps the first description and only logs.
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setDescription(description);
                progressDialog.show();
            } else {
                Logger.debug("isShowing");
            }
        } catch (Exception ex) {
            // Errors from building or showing the dialog are printed, not thrown, and the caller
            // carries on without a dialog.
            ex.printStackTrace();
        }
    }

    public void showProgressDialogTransparent() {
        try {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                // Unlike showProgressDialog, no description is set on this dialog.
                progressDialog.setTransparentEnabled(true);
                progressDialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Every launch routed through this override skips the transition animation.
        overridePendingTransition(0, 0);
    }
}
