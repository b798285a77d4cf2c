/*
 * Shows three settings rows (scan quality, PDF page size and JPEG quality), each opening its own
 * selection dialog when tapped, with the current value of each shown beside it as read from
 * AppPreferences. The activity registers itself as the dismiss listener of every dialog it opens,
 * so closing any dialog rereads the preferences through updateSettings and refreshes the labels.
 * An ad banner is loaded only when ImageUtils.hasStoredKey returns false, and the toolbar's up
 * button finishes the activity.
 */
package com.dravatro.kingscanner.ui.main;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.dravatro.kingscanner.R;
import com.dravatro.kingscanner.util.AppPreferences;
import com.dravatro.kingscanner.util.ImageUtils;
import com.dravatro.kingscanner.ui.BaseActivity;
import com.dravatro.kingscanner.ui.dialog.JPEGQualitySelectDialog;
import com.dravatro.kingscanner.ui.dialog.PDFSizeSelectDialog;
import com.dravatro.kingscanner.ui.dialog.ScanQualityDialog;

/**
 * One instance handles both the taps on the three rows and the dismissal of the dialogs those taps
 * open.
 */
public class SettingsActivity extends BaseActivity implements DialogInterface.OnDismissListener, View.OnClickListener {

    private View scanQualitySetting;
    private View pdfSizeSetting;
    private View jpegQualitySetting;
    private TextView tvCurrentQuality;
    private TextView tvCurrentPdfSize;
    private TextView tvCurrentJpegQuality;

    /**
     * The last dialog created for each row is kept so that a tap while it is still showing does
     * not open a second copy.
     */
    private Dialog scanQualityDialog;
    private Dialog pdfSizeDialog;
    private Dialog jpegQualityDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // When hasStoredKey is true the view is hidden and no ad request is made at all.
        NativeExpressAdView adView = findViewById(R.id.adView);
        if (ImageUtils.hasStoredKey())
            adView.setVisibility(View.GONE);
        else {
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.action_settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        scanQualitySetting = findViewById(R.id.scanQualitySetting);
        pdfSizeSetting = findViewById(R.id.pdfSizeSetting);
        jpegQualitySetting = findViewById(R.id.jpegQualitySetting);
        tvCurrentQuality = findViewById(R.id.tvCurrentQuality);
        tvCurrentPdfSize = findViewById(R.id.tvCurrentPdfSize);
        tvCurrentJpegQuality = findViewById(R.id.tvCurrentJpegQuality);

        // All three rows share one click handler, which tells them apart by view id.
        scanQualitySetting.setOnClickListener(this);
        pdfSizeSetting.setOnClickListener(this);
        jpegQualitySetting.setOnClickListener(this);

        // Fills the labels once at start; later refreshes come from onDismiss.
        updateSettings();
    }

    private void updateSettings() {
        // The stored size maps to a label: 2560 is low, 3600 medium, 4096 high, and any other
        // value falls through to highest.
        int processSpeed = AppPreferences.getInstance().getSizeAsProcessSpeed();
        if (processSpeed == 2560)
            tvCurrentQuality.setText(getString(R.string.low));
        else if (processSpeed == 3600)
            tvCurrentQuality.setText(getString(R.string.medium));
        else if (processSpeed == 4096)
            tvCurrentQuality.setText(getString(R.string.high));
        else
            tvCurrentQuality.setText(getString(R.string.highest));

        // The page size is stored as an index from 0 to 5; a value outside that range leaves the
        // label's text unchanged.
        int pdfSize = AppPreferences.getInstance().getPdfPageSize();
        if (pdfSize == 0)
            tvCurrentPdfSize.setText(getString(R.string.pdf_size_a3));
        else if (pdfSize == 1)
            tvCurrentPdfSize.setText(getString(R.string.pdf_size_a4));
        else if (pdfSize == 2)
            tvCurrentPdfSize.setText(getString(R.string.pdf_size_a5));
        else if (pdfSize == 3)
            tvCurrentPdfSize.setText(getString(R.string.pdf_size_postcard));
        else if (pdfSize == 4)
            tvCurrentPdfSize.setText(getString(R.string.pdf_size_legal));
        else if (pdfSize == 5)
            tvCurrentPdfSize.setText(getString(R.string.pdf_size_letter));

        // Only 100, 70 and 50 have labels; a stored 80, for example, matches no branch and leaves
        // the text as it was.
        int jpegQuality = AppPreferences.getInstance().getImageQuality();
        if (jpegQuality == 100)
            tvCurrentJpegQuality.setText(getString(R.string.high));
        else if (jpegQuality == 70)
            tvCurrentJpegQuality.setText(getString(R.string.medium));
        else if (jpegQuality == 50)
            tvCurrentJpegQuality.setText(getString(R.string.low));
    }

    /**
     * Runs for every dismissed dialog, whether or not its value changed, so the labels follow
     * whatever was saved.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        updateSettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow simply closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.scanQualitySetting:
                // A fresh dialog is built on each open, but only when none is showing, so a double
                // tap opens one dialog.
                if (scanQualityDialog == null || !scanQualityDialog.isShowing()) {
                    scanQualityDialog = new ScanQualityDialog(this);
                    scanQualityDialog.setOnDismissListener(this);
                    scanQualityDialog.show();
                }
                break;
            case R.id.pdfSizeSetting:
                if (pdfSizeDialog == null || !pdfSizeDialog.isShowing()) {
                    pdfSizeDialog = new PDFSizeSelectDialog(this);
                    pdfSizeDialog.setOnDismissListener(this);
                    pdfSizeDialog.show();
                }
                break;
            case R.id.jpegQualitySetting:
                if (jpegQualityDialog == null || !jpegQualityDialog.isShowing()) {
                    jpegQualityDialog = new JPEGQualitySelectDialog(this);
                    jpegQualityDialog.setOnDismissListener(this);
                    jpegQualityDialog.show();
                }
                break;
        }
    }
}
