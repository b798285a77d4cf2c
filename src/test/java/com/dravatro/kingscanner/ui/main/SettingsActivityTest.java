/*
 * Opens settings from the main menu and goes through every option of the scan-quality, PDF
 * page-size and JPEG-quality dialogs. For each option it checks the value stored in AppPreferences
 * and the label the settings row shows afterwards.
 */
package com.dravatro.kingscanner.ui.main;

import android.content.Intent;
import android.widget.TextView;

import com.dravatro.kingscanner.AppTestCase;
import com.dravatro.kingscanner.R;
import com.dravatro.kingscanner.util.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.function.IntSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends AppTestCase {

    @Test
    public void eachChoiceIsStoredAndLabelled() {
        MainActivity main = startMain();
        clickMenu(main, R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The menu item must start SettingsActivity; the recorded intent is then used to build it.
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        AppPreferences preferences = AppPreferences.getInstance();
        // Each supplier reads a preference again on every call, so one table row can check the
        // value its own click just stored.
        IntSupplier scan = preferences::getSizeAsProcessSpeed;
        IntSupplier pdf = preferences::getPdfPageSize;
        IntSupplier jpeg = preferences::getImageQuality;
        // row, option, stored value, label view, label
        Object[][] choices = {
                {R.id.scanQualitySetting, R.id.highestQuality, scan, 0, R.id.tvCurrentQuality, "Highest"},
                {R.id.scanQualitySetting, R.id.highQuality, scan, 4096, R.id.tvCurrentQuality, "High"},
                {R.id.scanQualitySetting, R.id.mediumQuality, scan, 3600, R.id.tvCurrentQuality, "Medium"},
                {R.id.scanQualitySetting, R.id.lowQuality, scan, 2560, R.id.tvCurrentQuality, "Low"},
                {R.id.pdfSizeSetting, R.id.a3, pdf, 0, R.id.tvCurrentPdfSize, "A3"},
                {R.id.pdfSizeSetting, R.id.a5, pdf, 2, R.id.tvCurrentPdfSize, "A5"},
                {R.id.pdfSizeSetting, R.id.postcard, pdf, 3, R.id.tvCurrentPdfSize, "Postcard"},
                {R.id.pdfSizeSetting, R.id.legal, pdf, 4, R.id.tvCurrentPdfSize, "Legal"},
                {R.id.pdfSizeSetting, R.id.letter, pdf, 5, R.id.tvCurrentPdfSize, "Letter"},
                {R.id.pdfSizeSetting, R.id.a4, pdf, 1, R.id.tvCurrentPdfSize, "A4"},
                {R.id.jpegQualitySetting, R.id.highQuality, jpeg, 100, R.id.tvCurrentJpegQuality, "High"},
                {R.id.jpegQualitySetting, R.id.mediumQuality, jpeg, 70, R.id.tvCurrentJpegQuality, "Medium"},
                {R.id.jpegQualitySetting, R.id.lowQuality, jpeg, 50, R.id.tvCurrentJpegQuality, "Low"},
        };
        // Each round opens a row's dialog and taps an option; the same option id, such as
        // highQuality, is found in whichever dialog was opened last.
        for (Object[] choice : choices) {
            click(settings.findViewById((Integer) choice[0]));
            clickInDialog((Integer) choice[1]);
            // The expected value is a boxed Integer and getAsInt is boxed to match, so
            // assertEquals compares the numbers.
            assertEquals(choice[3], ((IntSupplier) choice[2]).getAsInt());
            assertEquals(choice[5], ((TextView) settings.findViewById((Integer) choice[4])).getText().toString());
        }
    }
}
