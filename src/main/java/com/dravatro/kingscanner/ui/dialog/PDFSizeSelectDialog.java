/*
 * Lets the user pick one of six PDF page sizes and stores it in AppPreferences as a code: 0 for
 * A3, 1 for A4, 2 for A5, 3 for postcard, 4 for legal and 5 for letter. On create it checks the
 * radio button that matches the stored code. Tapping a row checks only that row's button, saves
 * its code and closes the dialog.
 */
package com.dravatro.kingscanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.dravatro.kingscanner.R;
import com.dravatro.kingscanner.util.AppPreferences;

public class PDFSizeSelectDialog extends Dialog implements View.OnClickListener {

    private RadioButton rbA3;
    private RadioButton rbA4;
    private RadioButton rbA5;
    private RadioButton rbLetter;
    private RadioButton rbLegal;
    private RadioButton rbPostcard;

    public PDFSizeSelectDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pdf_size_select);
        // The rows receive the clicks; the matching radio buttons only show the current state.
        a3 = findViewById(R.id.a3);
        a4 = findViewById(R.id.a4);
        a5 = findViewById(R.id.a5);
        postcard = findViewById(R.id.postcard);
        legal = findViewById(R.id.legal);
        letter = findViewById(R.id.letter);
        rbA3 = findViewById(R.id.rbA3);
        rbA4 = findViewById(R.id.rbA4);
        rbA5 = findViewById(R.id.rbA5);
        rbPostcard = findViewById(R.id.rbPostcard);
        rbLegal = findViewById(R.id.rbLegal);
        rbLetter = findViewById(R.id.rbLetter);
        a3.setOnClickListener(this);
        a4.setOnClickListener(this);
        a5.setOnClickListener(this);
        postcard.setOnClickListener(this);
        legal.setOnClickListener(this);
        letter.setOnClickListener(this);
        // Trace: size 4 passes the tests against 0, 1 and 2, is not 3, and lands in the else
        // branch of the size != 4 test, which selects legal. A code outside 0 to 5 returns early
        // with no button checked.
        int size = AppPreferences.getInstance().getPdfPageSize();
        // A3 is the default and stays selected when size is 0.
        RadioButton radioButton = rbA3;
        if (size != 0) {
            if (size != 1) {
                if (size != 2) {
                    if (size == 3) {
                        radioButton = rbPostcard;
                    } else if (size != 4) {
                        if (size == 5) {
                            radioButton = rbLetter;
                        } else {
                            return;
                        }
                    } else {
                        radioButton = rbLegal;
                    }
                } else {
                    radioButton = rbA5;
                }
            } else {
                radioButton = rbA4;
            }
        }
        radioButton.setChecked(true);
    }

    private View a3;
    private View a4;
    private View a5;
    private View postcard;
    private View legal;
    private View letter;

    @Override
    public void onClick(View v) {
        // Every branch writes all six buttons so exactly one ends up checked. It then saves the
        // code that onCreate maps back to that same button.
        switch (v.getId()){
            case R.id.a3: {
                rbA3.setChecked(true);
                rbA4.setChecked(false);
                rbA5.setChecked(false);
                rbPostcard.setChecked(false);
                rbLegal.setChecked(false);
                rbLetter.setChecked(false);
                AppPreferences.getInstance().setPdfPageSize(0);
            }
            break;
            case R.id.a4: {
                rbA3.setChecked(false);
                rbA4.setChecked(true);
                rbA5.setChecked(false);
                rbPostcard.setChecked(false);
                rbLegal.setChecked(false);
                rbLetter.setChecked(false);
                AppPreferences.getInstance().setPdfPageSize(1);
            }
            break;
            case R.id.a5:{
                rbA3.setChecked(false);
                rbA4.setChecked(false);
                rbA5.setChecked(true);
                rbPostcard.setChecked(false);
                rbLegal.setChecked(false);
                rbLetter.setChecked(false);
                AppPreferences.getInstance().setPdfPageSize(2);
            }
            break;
            // The codes follow the onCreate mapping, so postcard is 3, legal is 4 and letter is 5,
            // which is not the order in which the rows are looked up.
            case R.id.postcard: {
                rbA3.setChecked(false);
                rbA4.setChecked(false);
                rbA5.setChecked(false);
                rbPostcard.setChecked(true);
                rbLegal.setChecked(false);
                rbLetter.setChecked(false);
                AppPreferences.getInstance().setPdfPageSize(3);
            }
            break;
            case R.id.legal:{
                rbA3.setChecked(false);
                rbA4.setChecked(false);
                rbA5.setChecked(false);
                rbPostcard.setChecked(false);
                rbLegal.setChecked(true);
                rbLetter.setChecked(false);
                AppPreferences.getInstance().setPdfPageSize(4);
            }
            break;
            case R.id.letter:{
                rbA3.setChecked(false);
                rbA4.setChecked(false);
                rbA5.setChecked(false);
                rbPostcard.setChecked(false);
                rbLegal.setChecked(false);
                rbLetter.setChecked(true);
                AppPreferences.getInstance().setPdfPageSize(5);
            }
            break;
        }
        // Runs after every tap, so any selection closes the dialog.
        dismiss();
    }
}
