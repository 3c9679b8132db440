/*
 * Shows three donation products and runs their purchase flow through billingClient. onCreate
 * builds the client with purchaseListener and passes it a callback. When that callback's result is
 * 0, it marks ads removed for any owned purchase of a donation id, then asks for the three
 * products' details. Those details fill skuDetailsById and label the buttons. donateButtonClicked
 * looks up the clicked button's details in that map and launches the flow, whose outcome arrives
 * in purchaseListener. Both paths end in updateDonateViews, which swaps the buttons for a
 * thank-you view once the application's ads-removed flag is set.
 */
package com.zalvavik.android.mindmap.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.e;
import com.android.billingclient.api.f;
import com.android.billingclient.api.g;
import com.android.billingclient.api.i;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.zalvavik.android.mindmap.FreemindViewer;
import com.zalvavik.android.mindmap.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DonateActivity extends BaseActivity {

	/**
	 * Assigned in onCreate and used later by the click handler and the purchase listener, so
	 * neither may run before onCreate.
	 */
	private com.android.billingclient.api.c billingClient;

	/**
	 * Keys are the strings details.c() returns, compared against the three donation ids. The map
	 * stays empty until the details callback in onCreate runs, so earlier clicks find nothing.
	 */
	private final Map<String, SkuDetails> skuDetailsById = new HashMap<>();

	/**
	 * Keeps the text before the first "(": "Small donation (My App)" becomes "Small donation ".
	 * The title must contain "(", since otherwise indexOf gives -1 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	private String trimSkuTitle(String t) {
		return t.substring(0, t.indexOf("("));
	}

	void showAlert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d("Freemind", "Showing alert dialog: " + message);
		bld.create().show();
	}

	void showError(String message) {
		Log.e("Freemind", "**** TrivialDrive Error: " + message);
		showAlert("Error: " + message);
	}

	void showProgress(boolean showProgress) {
		// Toggles screen_main and the progress view in opposite directions, so exactly one of them
		// is visible.
		findViewById(R.id.screen_main).setVisibility(showProgress ? View.GONE : View.VISIBLE);
		findViewById(R.id.progress).setVisibility(showProgress ? View.VISIBLE : View.GONE);
	}

	public void updateDonateViews() {
		// Reads the flag from the application object, so it reflects purchases recorded by either
		// the startup check or purchaseListener.
		if(((FreemindViewer)getApplication()).isAdsRemoved()) {
			findViewById(R.id.donate_thanks).setVisibility(View.VISIBLE);
			findViewById(R.id.donate_buttons).setVisibility(View.GONE);
		} else {
			findViewById(R.id.donate_thanks).setVisibility(View.GONE);
			findViewById(R.id.donate_buttons).setVisibility(View.VISIBLE);
		}
	}

	private i purchaseListener = new i() {
		@Override
		public void a(g billingResult, List<com.android.billingclient.api.Purchase> purchases) {
            // response code 0: OK
            if (billingResult.a() == 0 && purchases != null) {
                // A donation counts only when the state check below passes; other states leave the
                // ads-removed flag untouched.
                for (com.android.billingclient.api.Purchase purchase : purchases) {
                    // purchase state 1: purchased
                    if (purchase.b() == 1) {
                        // acknowledge the purchase if that has not been done yet
                        if (!purchase.f()) {
                            com.android.billingclient.api.a_2.a_3 acknowledgePurchaseParams = com.android.billingclient.api.a_2.b();
                            acknowledgePurchaseParams.b(purchase.c());
                            com.android.billingclient.api.a_2 ackPurchaseResult = acknowledgePurchaseParams.a();
                            // The acknowledgement outcome goes to acknowledgeListener, whose body
                            // is empty, so its result is not acted on.
                            billingClient.a(ackPurchaseResult, acknowledgeListener);
                        }

                        // Only the three donation ids set the flag; any other product in the list
                        // is ignored.
                        boolean isDonate = purchase.e().equals("donate.small") || purchase.e().equals("donate.medium")
                                || purchase.e().equals("donate.large");

                        if (isDonate) {
                            ((FreemindViewer) getApplication()).setAdsRemoved(true);
                        }
                    }
                }
                // Runs after the whole list is processed, so the views reflect every purchase in
                // this batch.
                updateDonateViews();

            // response code 1: canceled by the user
            } else if (billingResult.a() == 1) {
                showError("Purchase canceled by user");
            } else {
                // Any other result is shown as its bare number.
                showError("" + billingResult.a());
            }
            // Every branch ends here, which hides the progress view that donateButtonClicked
            // showed.
            showProgress(false);
        }
	};

	com.android.billingclient.api.b_2 acknowledgeListener = new com.android.billingclient.api.b_2() {
		@Override
		public void a(g billingResult) {
		}
	};

	public void donateButtonClicked(View v) {
		Log.d("Freemind", "Upgrade button clicked; launching purchase flow for upgrade.");
		// The progress view is shown before the lookup; it is hidden again by purchaseListener.
		showProgress(true);
		SkuDetails d = null;
		if(R.id.donate_small == v.getId()) {
			d = skuDetailsById.get("donate.small");
		} else if(R.id.donate_medium == v.getId()) {
			d = skuDetailsById.get("donate.medium");
		} else if(R.id.donate_large == v.getId()) {
			d = skuDetailsById.get("donate.large");
		}
		// d stays null when no details for the clicked id were stored, and then no flow is
		// launched.
		if(d != null) {
			f.a_2 billingFlowParams = f.e();
			billingFlowParams.b(d);
			com.android.billingclient.api.f billingFlowResult = billingFlowParams.a();
			billingClient.b(this, billingFlowResult).a();
		}

	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.iap);

		com.android.billingclient.api.c.a_2 billingClientBuilder = com.android.billingclient.api.c.c(this);
		billingClientBuilder.c(purchaseListener);

		billingClientBuilder.b();
		billingClient = billingClientBuilder.a();

		// Everything after this point, including the owned-purchase check and the details query,
		// happens inside this callback rather than in onCreate's own flow.
		billingClient.f(
				new e() {
					@Override
					public void a(g billingResult) {
						// Only a 0 result continues; otherwise no products are queried and the
						// buttons are never labeled.
						if (billingResult.a() == 0) {
							final List<String> products = new ArrayList<>();

                            // Owned purchases are checked before the details query, so the flag is
                            // already set when updateDonateViews runs after the details arrive.
                            List<com.android.billingclient.api.Purchase> ownedPurchases = billingClient.d("inapp").a();
                            if (ownedPurchases != null) {
                                for (com.android.billingclient.api.Purchase purchase : ownedPurchases) {
                                    // purchase state 1: purchased
                                    if (purchase.b() == 1 && (purchase.e().equals("donate.small")
                                            || purchase.e().equals("donate.medium")
                                            || purchase.e().equals("donate.large"))) {
                                        ((FreemindViewer) getApplication()).setAdsRemoved(true);
                                    }
                                }
                            }

							products.add("donate.small");
							products.add("donate.medium");
							products.add("donate.large");

							// The same three ids as the checks above, queried as "inapp" items.
							j.a_2 params =
									j.c();
							params.b(products);
							params.c("inapp");

							billingClient.e(params.a(),
									new k() {
										@Override
										public void a(g billingResult, List<SkuDetails> skuDetailsList) {
											// A button is made visible and labeled only for ids
											// present in the returned list, as the trimmed title,
											// a newline, then details.b().
											for(SkuDetails details: skuDetailsList) {
												skuDetailsById.put(details.c(), details);

												if(details.c().equals("donate.small")) {
													findViewById(R.id.donate_small).setVisibility(View.VISIBLE);
													((Button) findViewById(R.id.donate_small)).setText(
															trimSkuTitle(details.d()) + "\n" + details.b());
												}
												if(details.c().equals("donate.medium")) {
													findViewById(R.id.donate_medium).setVisibility(View.VISIBLE);
													((Button) findViewById(R.id.donate_medium)).setText(
															trimSkuTitle(details.d()) + "\n" + details.b());
												}
												if(details.c().equals("donate.large")) {
													findViewById(R.id.donate_large).setVisibility(View.VISIBLE);
													((Button) findViewById(R.id.donate_large)).setText(
															trimSkuTitle(details.d()) + "\n" + details.b());
												}

											}
											// Called once after all details are stored, then the
											// progress view is hidden.
											updateDonateViews();
											showProgress(false);

										}
									});


						}
					}

					@Override
					public void b() {
					}
				}

		);
    }
}
