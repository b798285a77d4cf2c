/*
 * Shows a spinner with an optional description in a window with a transparent background.
 * setDescription and setTransparentEnabled must be called before the first show, because onCreate
 * reads them only once.
 */
package com.dravatro.kingscanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravatro.kingscanner.R;

public class ProgressDialog extends Dialog {
    private String description;
    private boolean descriptionShow;
    private boolean transparent;

    public ProgressDialog(Context context) {
        // Uses the platform's default dialog theme instead of the CustomDialog style used by the
        // other dialogs in this package.
        super(context);
        this.description = null;
        this.descriptionShow = true;
        this.transparent = false;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_progress);
        View rootView = findViewById(R.id.lnRootView);
        TextView tvDescription = findViewById(R.id.tvDescription);
        ProgressBar progressBar = findViewById(R.id.progressBar);
        // Transparent mode removes the root view's background and hides the description, leaving
        // only the spinner.
        if (this.transparent) {
            rootView.setBackgroundColor(Color.TRANSPARENT);
            tvDescription.setVisibility(View.GONE);
            // MULTIPLY by white leaves the spinner's colors as they are.
            progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
        // A null or empty description leaves the layout's own text. In transparent mode the text
        // is still set but stays hidden.
        if (!TextUtils.isEmpty(this.description)) {
            tvDescription.setText(this.description);
        }
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTransparentEnabled(boolean transparent) {
        this.transparent = transparent;
    }
}
