/*
 * Asks for a name and reports it only once it is non-empty and not already taken. Before the
 * dialog first shows, callers set the folder, type and starting name with setInfo, plus an
 * optional title, a list of names to accept without checking, and a listener; onCreate reads these
 * values at that point. Confirming trims the input and accepts a name on the valid list at once.
 * Any other name goes to ItemStore in the background to check whether it is already used in that
 * folder and type, and only a free name reaches the listener and closes the dialog.
 */
package com.dravatro.kingscanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dravatro.kingscanner.R;
import com.dravatro.kingscanner.data.ItemStore;

import java.util.ArrayList;
import java.util.List;

public class EnterNameDialog extends Dialog {
    private EditText edtName;
    private TextView tvLeft;
    private TextView tvRight;
    private TextView tvTitle;
    private String name = "";
    private OnNameSetSuccess onNameSetSuccess;
    private String title = "";
    private long folderId;
    private int type;
    /**
     * Names accepted on confirm with no store lookup; setValidNames replaces the whole list.
     */
    private List<String> validNames = new ArrayList<>();

    public interface OnNameSetSuccess {
        void onNameSet(String name);
    }

    public EnterNameDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_document_name);
        this.tvTitle = findViewById(R.id.tvTitle);
        this.tvLeft = findViewById(R.id.tvLeft);
        this.tvRight = findViewById(R.id.tvRight);
        this.edtName = findViewById(R.id.edtName);
        // Clears the field and then appends the preset name. Because name defaults to empty,
        // skipping setInfo gives a blank field.
        this.edtName.setText("");
        this.edtName.append(this.name);
        if (!TextUtils.isEmpty(this.title)) {
            this.tvTitle.setText(this.title);
        }
        // Posting defers the focus and keyboard request until the field is attached to the shown
        // window.
        this.edtName.post(new Runnable() {
            public void run() {
                edtName.requestFocus();
                ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(edtName, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        this.tvLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        this.tvRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The input is trimmed, so "  Receipt " is checked and reported as "Receipt", and
                // whitespace-only input counts as empty.
                final String newName = edtName.getText().toString().trim();
                if (TextUtils.isEmpty(newName)) {
                    Toast.makeText(getContext(), getContext().getString(R.string.document_name_can_not_be_empty), Toast.LENGTH_SHORT).show();
                } else if (validNames.contains(newName)) {
                    if (onNameSetSuccess != null) {
                        onNameSetSuccess.onNameSet(newName);
                    }
                    dismiss();
                } else {
                    // The lookup runs off the main thread, and onPostExecute returns to the main
                    // thread for the toast and the callback.
                    new AsyncTask<Void, Void, Boolean>() {
                        protected Boolean doInBackground(Void... voids) {
                            return ItemStore.getInstance().hasName(folderId, type, newName);
                        }

                        protected void onPostExecute(Boolean used) {
                            super.onPostExecute(used);
                            if (used) {
                                Toast.makeText(getContext(), getContext().getString(R.string.can_not_use_name), Toast.LENGTH_SHORT).show();
                            } else if (isShowing()) {
                                if (onNameSetSuccess != null) {
                                    onNameSetSuccess.onNameSet(newName);
                                }
                                dismiss();
                            }
                        }
                    }.execute();
                }
            }
        });
    }

    /**
     * folderId and type scope the store lookup, and name becomes the starting text; call this
     * before the first show.
     */
    public void setInfo(long folderId, int type, String name) {
        this.folderId = folderId;
        this.type = type;
        this.name = name;
    }

    public void setOnNameSetSuccess(OnNameSetSuccess onNameSetSuccess) {
        this.onNameSetSuccess = onNameSetSuccess;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Copies the entries into this dialog's own list, so later changes to the caller's list have
     * no effect; null leaves no names pre-accepted.
     */
    public void setValidNames(List<String> validNames) {
        this.validNames.clear();
        if (validNames != null) {
            this.validNames.addAll(validNames);
        }
    }
}
