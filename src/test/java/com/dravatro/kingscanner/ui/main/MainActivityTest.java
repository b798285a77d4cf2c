/*
 * Checks that the main screen opens at the root folder titled "King Scanner", with the banner ad
 * showing and the take-image button placed fully above it.
 */
package com.dravatro.kingscanner.ui.main;

import android.view.View;

import com.dravatro.kingscanner.AppTestCase;
import com.dravatro.kingscanner.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTestCase {

    @Test
    public void startShowsRootFolderWithAd() {
        MainActivity main = startMain();
        assertEquals("King Scanner", main.getSupportActionBar().getTitle().toString());
        assertNotNull(main.findViewById(R.id.recyclerViewFolder));
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        // The take-image button floats above the ad slot.
        int[] button = new int[2];
        int[] ad = new int[2];
        main.findViewById(R.id.ivTakeImage).getLocationOnScreen(button);
        main.findViewById(R.id.adView).getLocationOnScreen(ad);
        // Screen y of the button's top plus its height is its bottom edge, which must not pass the
        // ad's top edge.
        assertTrue(button[1] + main.findViewById(R.id.ivTakeImage).getHeight() <= ad[1]);
    }
}
