/*
 * Offers a choice between uploading a PDF or an image in a dialog styled with the CustomDialog
 * theme. Callers set both labels and an optional listener, then show the dialog. onCreate binds
 * the labels to the layout's two text views, and each option reports UPLOAD_PDF or UPLOAD_IMAGE
 * before dismissing.
 */
package com.dravatro.kingscanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dravatro.kingscanner.R;

public class UploadDialog extends Dialog {

    private TextView tvUploadPdf, tvUploadImage;
    private String imageActionText;
    private String pdfActionText;

    private OnActionSelectListener onActionSelectListener;

    public static final int UPLOAD_PDF = 0;
    public static final int UPLOAD_IMAGE = 1;

    public UploadDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_upload);
        tvUploadPdf = findViewById(R.id.tvUploadPdf);
        tvUploadImage = findViewById(R.id.tvUploadImage);
        // The labels are read only here, when the dialog is first created. Call setUploadPdfText
        // and setUploadImageText before the first show, because later calls do not update these
        // views.
        tvUploadPdf.setText(pdfActionText);
        tvUploadImage.setText(imageActionText);
        tvUploadPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so it is called while the dialog is still
                // showing; with no listener a tap just closes the dialog.
                if (onActionSelectListener != null) onActionSelectListener.onActionSelect(UPLOAD_PDF);
                dismiss();
            }
        });
        tvUploadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onActionSelectListener != null) onActionSelectListener.onActionSelect(UPLOAD_IMAGE);
                dismiss();
            }
        });
    }

    public void setUploadImageText(String imageActionText) {
        this.imageActionText = imageActionText;
    }

    public void setUploadPdfText(String pdfActionText) {
        this.pdfActionText = pdfActionText;
    }

    public void setOnActionSelectListener(OnActionSelectListener onActionSelectListener) {
        this.onActionSelectListener = onActionSelectListener;
    }

    /**
     * Receives UPLOAD_PDF (0) or UPLOAD_IMAGE (1); the values match ShareDialog's constants, but
     * this is a separate interface type.
     */
    public interface OnActionSelectListener {
        void onActionSelect(int action);
    }

}
