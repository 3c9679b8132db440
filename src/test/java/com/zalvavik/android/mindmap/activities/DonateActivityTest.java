/*
 * These tests check the donation screen both ways. With c.ownedPurchases empty, the priced buttons
 * show and a purchase attempt ends in a cancellation alert. With donate.medium owned, the thanks
 * view replaces the buttons and AdManager sets adsRemoved.
 */
package com.zalvavik.android.mindmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c;
import com.zalvavik.android.mindmap.AdManager;
import com.zalvavik.android.mindmap.AppTest;
import com.zalvavik.android.mindmap.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DonateActivityTest extends AppTest {

    @After
    public void forgetPurchases() {
        // ownedPurchases is static, so it is cleared after every test to keep one test's donation
        // from making the next one look paid.
        c.ownedPurchases.clear();
    }

    @Test
    public void unpaidTheDonateButtonsShowAndAPurchaseIsCancelled() {
        DonateActivity donate = Robolectric.buildActivity(DonateActivity.class).setup().get();
        Button small = donate.findViewById(R.id.donate_small);
        assertEquals(View.VISIBLE, small.getVisibility());
        // The label is the name, a space, a newline and then the price.
        assertEquals("Small donation \n$1.00", small.getText().toString());
        assertEquals("Large donation \n$3.00", ((Button) donate.findViewById(R.id.donate_large)).getText().toString());
        assertEquals(View.GONE, donate.findViewById(R.id.donate_thanks).getVisibility());
        assertEquals(View.GONE, donate.findViewById(R.id.progress).getVisibility());

        small.performClick();
        ShadowAlertDialog alert = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Error: Purchase canceled by user", alert.getMessage().toString());
        // A cancelled purchase leaves adsRemoved false and the buttons still visible.
        assertFalse(((com.zalvavik.android.mindmap.FreemindViewer) donate.getApplication()).isAdsRemoved());
        assertEquals(View.VISIBLE, donate.findViewById(R.id.donate_buttons).getVisibility());
    }

    @Test
    public void aDonationShowsThanksAndRemovesTheAds() {
        c.ownedPurchases.add(new Purchase("donate.medium"));
        DonateActivity donate = Robolectric.buildActivity(DonateActivity.class).setup().get();
        assertEquals(View.VISIBLE, donate.findViewById(R.id.donate_thanks).getVisibility());
        assertEquals(View.GONE, donate.findViewById(R.id.donate_buttons).getVisibility());

        // The flag is reset first, so the assertion shows that startBilling itself sets it from
        // the owned donate.medium.
        app.setAdsRemoved(false);
        new AdManager(donate).startBilling();
        assertTrue(app.isAdsRemoved());
    }
}
