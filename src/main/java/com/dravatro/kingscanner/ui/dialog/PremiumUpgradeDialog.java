/*
 * Offers monthly, six-month and yearly premium plans and passes the chosen product id to
 * OnItemSelectListener. Prices given to setPrices before the first show are displayed in onCreate;
 * an empty or null price leaves its text view as the layout defines it. When the stored
 * subscription auto-renews, the row for the current product id is hidden and only the other plans
 * are offered. Tapping a plan notifies the listener and closes the dialog, while cancel only
 * closes it.
 */
package com.dravatro.kingscanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dravatro.kingscanner.R;
import com.dravatro.kingscanner.util.AppPreferences;

public class PremiumUpgradeDialog extends Dialog implements View.OnClickListener {


    private TextView tvOneMonthPrice;
    private TextView tvSixMonthsPrice;
    private TextView tvOneYearPrice;

    private View viewOneMonth;
    private View viewSixMonths;
    private View viewOneYear;
    private View tvCancel;

    /**
     * Only stores the strings. onCreate reads them, so calling this after the dialog has been
     * created does not update the labels.
     */
    public void setPrices(String oneMonthPrice, String sixMonthsPrice, String oneYearPrice) {
        this.oneMonthPrice = oneMonthPrice;
        this.sixMonthsPrice = sixMonthsPrice;
        this.oneYearPrice = oneYearPrice;
    }

    public interface OnItemSelectListener {
        void onItemSelect(String productId);
    }

    private OnItemSelectListener listener;

    public PremiumUpgradeDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_premium_upgrade);
        viewOneMonth = findViewById(R.id.viewOneMonth);
        viewSixMonths = findViewById(R.id.viewSixMonths);
        viewOneYear = findViewById(R.id.viewOneYear);
        tvCancel = findViewById(R.id.tvCancel);
        tvOneMonthPrice = findViewById(R.id.tvOneMonthPrice);
        tvSixMonthsPrice = findViewById(R.id.tvSixMonthsPrice);
        tvOneYearPrice = findViewById(R.id.tvOneYearPrice);
        // Each price view is made visible only when its price is non-empty.
        if (!TextUtils.isEmpty(oneMonthPrice)) {
            tvOneMonthPrice.setVisibility(View.VISIBLE);
            tvOneMonthPrice.setText(oneMonthPrice);
        }
        if (!TextUtils.isEmpty(sixMonthsPrice)) {
            tvSixMonthsPrice.setVisibility(View.VISIBLE);
            tvSixMonthsPrice.setText(sixMonthsPrice);
        }
        if (!TextUtils.isEmpty(oneYearPrice)) {
            tvOneYearPrice.setVisibility(View.VISIBLE);
            tvOneYearPrice.setText(oneYearPrice);
        }
        viewOneMonth.setOnClickListener(this);
        viewSixMonths.setOnClickListener(this);
        viewOneYear.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        // Example: with auto-renew on and id premium_for_6_months, the six-month row is set GONE.
        // An unrecognized id returns early and leaves all three rows visible.
        if (AppPreferences.getInstance().isPremiumUserSubscribeAutoRenewEnabled()) {
            String productId = AppPreferences.getInstance().getPremiumUserSubscribeId();
            View selectedView;
            if ("premium_for_a_month".equals(productId)) {
                selectedView = viewOneMonth;
            } else if ("premium_for_6_months".equals(productId)) {
                selectedView = viewSixMonths;
            } else if ("premium_for_a_year".equals(productId)) {
                selectedView = viewOneYear;
            } else {
                return;
            }
            selectedView.setVisibility(View.GONE);
        }
    }

    private String oneMonthPrice;
    private String sixMonthsPrice;
    private String oneYearPrice;

    @Override
    public void onClick(View v) {
        // tvCancel has no case here, so tapping it skips the listener and only dismisses.
        switch (v.getId()){
            case R.id.viewOneMonth:{
                if(listener != null){
                    listener.onItemSelect("premium_for_a_month");
                }
            }
            break;
            case R.id.viewSixMonths: {

                if(listener != null){
                    listener.onItemSelect("premium_for_6_months");
                }
            }
            break;
            case R.id.viewOneYear: {
                if (listener != null) {
                    listener.onItemSelect("premium_for_a_year");
                }
            }
            break;
        }
        dismiss();
    }

    /**
     * Passing null clears the listener, and plan taps then only close the dialog.
     */
    public void setOnItemSelectListener(OnItemSelectListener listener){
        this.listener = listener;
    }
}
