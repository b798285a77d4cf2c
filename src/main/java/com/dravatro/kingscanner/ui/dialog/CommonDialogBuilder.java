/*
 * Builds a message dialog with an optional title and up to two text actions from one layout. The
 * constructor creates the dialog and finds its views, so the setters only change text, visibility
 * and click handlers on views that already exist. Callers create the builder, call the setters in
 * any order, and show the Dialog that build returns. Setters called after build still change that
 * same dialog.
 */
package com.dravatro.kingscanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dravatro.kingscanner.R;

public class CommonDialogBuilder {
    private Context context;
    private Dialog dialog;
    private TextView tvTitle;
    private TextView tvMessage;
    private TextView tvLeft;
    private TextView tvRight;

    public CommonDialogBuilder(Context context) {
        this.context = context;
        this.dialog = new Dialog(context, R.style.CustomDialog);
        // The feature request must come before setContentView, because Android rejects window
        // feature requests once content has been added.
        this.dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Only the layout's own background is drawn.
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.dialog.setContentView(R.layout.dialog_common);
        // The four views are looked up once here, and every setter writes to these cached
        // references.
        tvTitle = dialog.findViewById(R.id.tvTitle);
        tvMessage = dialog.findViewById(R.id.tvMessage);
        tvLeft = dialog.findViewById(R.id.tvLeft);
        tvRight = dialog.findViewById(R.id.tvRight);
    }

    /**
     * Returns the single dialog made in the constructor, so repeated calls give the same instance.
     */
    public Dialog build() {
        return dialog;
    }

    /**
     * Shows the left action with the given text. A click first dismisses the dialog and then runs
     * the listener if one was given, so a null listener makes a plain close button. Calling this
     * again replaces the previous handler.
     */
    public void setActionLeft(String text, final View.OnClickListener onClickLeftListener) {
        this.tvLeft.setText(text);
        this.tvLeft.setVisibility(View.VISIBLE);
        this.tvLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CommonDialogBuilder.this.dialog.dismiss();
                if (onClickLeftListener != null) {
                    onClickLeftListener.onClick(v);
                }
            }
        });
    }

    /**
     * Works like setActionLeft, for the right action: dismiss first, then the optional listener.
     */
    public void setActionRight(String text, final View.OnClickListener onClickRightListener) {
        this.tvRight.setText(text);
        this.tvRight.setVisibility(View.VISIBLE);
        this.tvRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CommonDialogBuilder.this.dialog.dismiss();
                if (onClickRightListener != null) {
                    onClickRightListener.onClick(v);
                }
            }
        });
    }

    public void setCancelable(boolean cancelable) {
        this.dialog.setCancelable(cancelable);
    }

    public void setMessage(String message) {
        this.tvMessage.setText(message);
    }

    /**
     * Unlike setMessage, this also makes the title view visible.
     */
    public void setTitle(String title) {
        this.tvTitle.setText(title);
        this.tvTitle.setVisibility(View.VISIBLE);
    }
}
