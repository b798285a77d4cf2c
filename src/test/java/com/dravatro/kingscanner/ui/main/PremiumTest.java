/*
 * Covers the premium offer and the interstitial ad count. Purchases go through BillingService: a
 * product counts as bought only after markPaidForTest, and only then are the subscription id
 * stored and the banners on the main and settings screens hidden. countSaves raises the stored
 * interstitial count as earlier saves would, so a single cropAndSave can land on the save where an
 * interstitial is due.
 */
package com.dravatro.kingscanner.ui.main;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravatro.kingscanner.AppTestCase;
import com.dravatro.kingscanner.R;
import com.dravatro.kingscanner.util.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.billing.BillingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PremiumTest extends AppTestCase {

    /** Whether the interstitial's "Ad" placeholder is on screen. */
    private static boolean interstitialShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's content frame holds the ad as its first child; the check passes only for a
        // showing dialog whose content is a TextView reading "Ad".
        View content = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        return dialog.isShowing() && content instanceof TextView && "Ad".contentEquals(((TextView) content).getText());
    }

    private static SettingsActivity openSettings(MainActivity main) {
        clickMenu(main, R.id.action_settings);
        // Builds the settings screen from the intent the main screen just started, since
        // Robolectric only records it.
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void countSaves(int saves) {
        for (int i = 0; i < saves; i++) {
            AppPreferences.getInstance().incrementInterstitialAdCount();
        }
    }

    @Test
    public void onlyPaidPurchaseRemovesAds() throws Exception {
        AppPreferences preferences = AppPreferences.getInstance();
        MainActivity main = startMain();
        for (int row : new int[]{R.id.viewOneMonth, R.id.viewSixMonths, R.id.viewOneYear}) {
            clickMenu(main, R.id.action_premium);
            View cancel = latestDialog().findViewById(R.id.tvCancel);
            // The cancel button's bottom must lie within its parent's height, or it would be cut
            // off at the dialog's edge.
            assertTrue("Cancel inside the dialog", cancel.getBottom() <= ((View) cancel.getParent()).getHeight());
            // With nothing paid, each of the three rows ends with the failure toast; reset clears
            // it so the next round cannot pass on an old toast.
            clickInDialog(row);
            assertEquals("The purchase was not completed.", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        assertNull(preferences.getPremiumUserSubscribeId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        assertEquals(View.VISIBLE, openSettings(main).findViewById(R.id.adView).getVisibility());

        // Once the one-month product is paid, buying it stores its id with auto-renew on and hides
        // the banner on both screens.
        BillingService.markPaidForTest("premium_for_a_month");
        clickMenu(main, R.id.action_premium);
        clickInDialog(R.id.viewOneMonth);
        assertEquals("premium_for_a_month", preferences.getPremiumUserSubscribeId());
        assertTrue(preferences.isPremiumUserSubscribeAutoRenewEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, openSettings(main).findViewById(R.id.adView).getVisibility());
        // The auto-renewing product's row is no longer offered.
        clickMenu(main, R.id.action_premium);
        assertEquals(View.GONE, latestDialog().findViewById(R.id.viewOneMonth).getVisibility());
        assertEquals(View.VISIBLE, latestDialog().findViewById(R.id.viewOneYear).getVisibility());
        latestDialog().dismiss();

        // A fresh start reads the stored subscription, so the banner stays hidden.
        MainActivity again = startMain();
        assertEquals(View.GONE, again.findViewById(R.id.adView).getVisibility());
        // A premium user's fifth save shows no interstitial.
        countSaves(4);
        cropAndSave(again, takeImage(again));
        assertFalse(interstitialShown());
    }

    @Test
    public void interstitialFollowsEveryFifthSave() throws Exception {
        MainActivity main = startMain();
        // Three counted saves plus one real save is the fourth, showing nothing; the next is the
        // fifth and shows the interstitial.
        countSaves(3);
        cropAndSave(main, takeImage(main));
        assertFalse(interstitialShown());
        cropAndSave(main, takeImage(main));
        assertTrue(interstitialShown());
    }
}
