/*
 * Offers two merge choices and reports the one tapped through OnActionMergeListener: true means
 * keep the old files, false means delete them. Each tap notifies the listener if one is set and
 * then dismisses the dialog. With no listener, a tap only closes it.
 */
package com.dravatro.kingscanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dravatro.kingscanner.R;

public class MergeMethodSelectDialog extends Dialog {

    private TextView tvMergeKeepOld;
    private TextView tvMergeDeleteOld;

    public interface OnActionMergeListener {
        void onActionMergeSelected(boolean keepOldFiles);
    }

    private OnActionMergeListener onActionMergeListener;

    public MergeMethodSelectDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_merge);
        tvMergeKeepOld = findViewById(R.id.tvMergeKeepOld);
        tvMergeDeleteOld = findViewById(R.id.tvMergeDeleteOld);
        tvMergeKeepOld.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onActionMergeListener != null) {
                    onActionMergeListener.onActionMergeSelected(true);
                }
                dismiss();
            }
        });

        tvMergeDeleteOld.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onActionMergeListener != null) {
                    onActionMergeListener.onActionMergeSelected(false);
                }
                dismiss();
            }
        });
    }

    /**
     * Can be set before or after the dialog shows, because the click handlers read the field at
     * tap time.
     */
    public void setOnActionMergeListener(OnActionMergeListener onActionMergeListener) {
        this.onActionMergeListener = onActionMergeListener;
    }
}
