/*
 * startBilling builds a c from the activity and registers an e on it. Only when that listener's a
 * callback gets a g whose a() is 0 does it read the owned purchases, and any purchase with b() of
 * 1 and one of the three donate ids marks the app as paid.
 */
package com.zalvavik.android.mindmap;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c;
import com.android.billingclient.api.e;
import com.android.billingclient.api.g;

import java.util.List;

/**
 * No screen shows an ad, so this only restores the donation state: a donation owned in the store
 * sets FreemindViewer's adsRemoved flag.
 */
public class AdManager {
	private final Activity activity;

	public AdManager(Activity activity) {
		this.activity = activity;
	}

	public void startBilling() {
		final c billingClient = c.c(activity).b().a();
		billingClient.f(new e() {
			@Override
			public void a(g billingResult) {
				// response code 0: OK
				if (billingResult.a() != 0) {
					return;
				}
				List<Purchase> ownedPurchases = billingClient.d("inapp").a();
				if (ownedPurchases != null) {
					// The flag is only ever set to true here, so finding no donation leaves the
					// app's current value. The activity's application must be a FreemindViewer or
					// the cast throws.
					for (Purchase purchase : ownedPurchases) {
						// purchase state 1: purchased
						if (purchase.b() == 1 && (purchase.e().equals("donate.small")
								|| purchase.e().equals("donate.medium")
								|| purchase.e().equals("donate.large"))) {
							((FreemindViewer) activity.getApplication()).setAdsRemoved(true);
						}
					}
				}
			}

			@Override
			public void b() {
			}
		});
	}
}
