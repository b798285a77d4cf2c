/*
 * Lets the user pick one of three JPEG qualities and saves the choice in AppPreferences at once.
 * On create it checks the radio button that matches the stored quality: 100 for high, 70 for
 * medium or 50 for low. Tapping a row checks that row's button, clears the others, saves the value
 * and closes the dialog.
 */
package com.dravatro.kingscanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.dravatro.kingscanner.R;
import com.dravatro.kingscanner.util.AppPreferences;

public class JPEGQualitySelectDialog extends Dialog implements View.OnClickListener {

    private RadioButton rbHighQuality;
    private RadioButton rbMediumQuality;
    private RadioButton rbLowQuality;


    public JPEGQualitySelectDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_jpeg_quality_select);
        highQuality = findViewById(R.id.highQuality);
        mediumQuality = findViewById(R.id.mediumQuality);
        lowQuality = findViewById(R.id.lowQuality);
        rbHighQuality = findViewById(R.id.rbHighQuality);
        rbMediumQuality = findViewById(R.id.rbMediumQuality);
        rbLowQuality = findViewById(R.id.rbLowQuality);
        highQuality.setOnClickListener(this);
        mediumQuality.setOnClickListener(this);
        lowQuality.setOnClickListener(this);
        // Trace: 70 is not 100 but equals 70, so the medium button is checked. Any other value,
        // such as 85, returns early and leaves no button checked.
        int quality = AppPreferences.getInstance().getImageQuality();
        RadioButton radioButton = rbHighQuality;
        if (quality != 100) {
            if (quality != 70) {
                if (quality == 50) {
                    radioButton = rbLowQuality;
                } else {
                    return;
                }
            } else {
                radioButton = rbMediumQuality;
            }
        }
        radioButton.setChecked(true);
    }

    private View highQuality;
    private View mediumQuality;
    private View lowQuality;

    @Override
    public void onClick(View v) {
        // The listeners are on the rows, not the radio buttons. Each branch sets all three buttons
        // itself so that only the tapped row stays checked.
        switch (v.getId()){
            case R.id.highQuality: {
                rbHighQuality.setChecked(true);
                rbMediumQuality.setChecked(false);
                rbLowQuality.setChecked(false);
                AppPreferences.getInstance().setImageQuality(100);
            }
            break;
            case R.id.mediumQuality: {
                rbHighQuality.setChecked(false);
                rbMediumQuality.setChecked(true);
                rbLowQuality.setChecked(false);
                AppPreferences.getInstance().setImageQuality(70);
            }
            break;
            case R.id.lowQuality:{
                rbHighQuality.setChecked(false);
                rbMediumQuality.setChecked(false);
                rbLowQuality.setChecked(true);
                AppPreferences.getInstance().setImageQuality(50);
            }
            break;
        }
        // Runs after every tap, so any selection closes the dialog.
        dismiss();
    }
}
