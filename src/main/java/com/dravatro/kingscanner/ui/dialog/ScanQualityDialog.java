/*
 * Lets the user pick one of four scan qualities, stored in AppPreferences through
 * setSizeAsProcessSpeed: 0 for highest, 4096 for high, 3600 for medium and 2560 for low. On create
 * it checks the radio button that matches the stored value. Tapping a row checks only that row's
 * button, saves its value and closes the dialog.
 */
package com.dravatro.kingscanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.dravatro.kingscanner.R;
import com.dravatro.kingscanner.util.AppPreferences;

public class ScanQualityDialog extends Dialog implements View.OnClickListener {

    private RadioButton rbHighestQuality;
    private RadioButton rbHighQuality;
    private RadioButton rbMediumQuality;
    private RadioButton rbLowQuality;


    public ScanQualityDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_scan_quality_select);
        highestQuality = findViewById(R.id.highestQuality);
        highQuality = findViewById(R.id.highQuality);
        mediumQuality = findViewById(R.id.mediumQuality);
        lowQuality = findViewById(R.id.lowQuality);
        rbHighestQuality = findViewById(R.id.rbHighestQuality);
        rbHighQuality = findViewById(R.id.rbHighQuality);
        rbMediumQuality = findViewById(R.id.rbMediumQuality);
        rbLowQuality = findViewById(R.id.rbLowQuality);
        highestQuality.setOnClickListener(this);
        highQuality.setOnClickListener(this);
        mediumQuality.setOnClickListener(this);
        lowQuality.setOnClickListener(this);
        // Trace: 3600 fails the tests against 0 and 2560 and reaches the else branch of the 3600
        // test, which selects medium. Any value outside the four, such as 1000, reassigns nothing,
        // so highest stays checked; the other select dialogs instead return with no button
        // checked.
        int speed = AppPreferences.getInstance().getSizeAsProcessSpeed();
        // Highest is the default, kept for 0 and for any unmatched value.
        RadioButton radioButton = rbHighestQuality;
        if (speed != 0) {
            if (speed != 2560) {
                if (speed != 3600) {
                    if (speed == 4096) {
                        radioButton = rbHighQuality;
                    }
                } else {
                    radioButton = rbMediumQuality;
                }
            } else {
                radioButton = rbLowQuality;
            }
        }
        radioButton.setChecked(true);
    }

    private View highestQuality;
    private View highQuality;
    private View mediumQuality;
    private View lowQuality;

    @Override
    public void onClick(View v) {
        // Each branch sets all four buttons so only the tapped row stays checked. It then saves
        // the value that onCreate maps back to that same button.
        switch (v.getId()){
            case R.id.highestQuality: {
                rbHighestQuality.setChecked(true);
                rbHighQuality.setChecked(false);
                rbMediumQuality.setChecked(false);
                rbLowQuality.setChecked(false);
                AppPreferences.getInstance().setSizeAsProcessSpeed(0);
            }
            break;
            case R.id.highQuality: {
                rbHighestQuality.setChecked(false);
                rbHighQuality.setChecked(true);
                rbMediumQuality.setChecked(false);
                rbLowQuality.setChecked(false);
                AppPreferences.getInstance().setSizeAsProcessSpeed(4096);
            }
            break;
            case R.id.mediumQuality:{
                rbHighestQuality.setChecked(false);
                rbHighQuality.setChecked(false);
                rbMediumQuality.setChecked(true);
                rbLowQuality.setChecked(false);
                AppPreferences.getInstance().setSizeAsProcessSpeed(3600);
            }
            break;
            case R.id.lowQuality: {
                rbHighestQuality.setChecked(false);
                rbHighQuality.setChecked(false);
                rbMediumQuality.setChecked(false);
                rbLowQuality.setChecked(true);
                AppPreferences.getInstance().setSizeAsProcessSpeed(2560);
            }
            break;
        }
        // Runs after every tap, so any selection closes the dialog.
        dismiss();
    }
}
