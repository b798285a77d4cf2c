/*
 * Shows a two-choice dialog with the CustomDialog theme for sharing either as a PDF or as an
 * image. The caller sets both labels and an optional listener before showing it. onCreate copies
 * the labels into the layout's two text views. Each option then reports SHARE_PDF or SHARE_IMAGE
 * to the listener and dismisses the dialog.
 */
package com.dravatro.kingscanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dravatro.kingscanner.R;

public class ShareDialog extends Dialog {

    private TextView tvSharePdf, tvShareImage;
    private String imageActionText;
    private String pdfActionText;

    private OnActionSelectListener onActionSelectListener;

    /**
     * These are the action codes handed to OnActionSelectListener: 0 for the PDF option and 1 for
     * the image option.
     */
    public static final int SHARE_PDF = 0;
    public static final int SHARE_IMAGE = 1;

    public ShareDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        tvSharePdf = findViewById(R.id.tvSharePdf);
        tvShareImage = findViewById(R.id.tvShareImage);
        // onCreate runs once per dialog instance, so label setters called after the first show do
        // not reach these views.
        tvSharePdf.setText(pdfActionText);
        tvShareImage.setText(imageActionText);
        tvSharePdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; with none set, a tap only closes the dialog.
                if (onActionSelectListener != null) onActionSelectListener.onActionSelect(SHARE_PDF);
                dismiss();
            }
        });
        tvShareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onActionSelectListener != null) onActionSelectListener.onActionSelect(SHARE_IMAGE);
                dismiss();
            }
        });
    }

    public void setShareImageText(String imageActionText) {
        this.imageActionText = imageActionText;
    }

    public void setSharePdfText(String pdfActionText) {
        this.pdfActionText = pdfActionText;
    }

    public void setOnActionSelectListener(OnActionSelectListener onActionSelectListener) {
        this.onActionSelectListener = onActionSelectListener;
    }

    public interface OnActionSelectListener {
        void onActionSelect(int action);
    }

}
