/*
 * Offers subscriptions through the Play Billing library and reacts to completed purchases.
 * onViewCreated builds a BillingClient with this fragment as the purchase listener and starts the
 * connection. Once setup succeeds, it logs existing subscriptions and queries details for three
 * subscription products. The returned products fill a ListView through PurchasesAdapter, whose
 * buttons launch the purchase flow; the outcome comes back through onPurchasesUpdated, which
 * acknowledges new purchases, thanks the user and turns ads off. A setup failure, disconnect or
 * failed query instead shows a formatted error and hides the list.
 */
package com.zenmedor.ariela.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.material.button.MaterialButton;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;

import java.util.ArrayList;
import java.util.List;

public class AppSupportFragment extends BaseConfigFragment implements PurchasesUpdatedListener {
    private static final String TAG = Utils.makeTAG(AppSupportFragment.class);
    /**
     * Built in onViewCreated and shared by the setup callback, the product query, the purchase
     * listener and the row buttons, none of which can run before it is assigned.
     */
    private BillingClient mBillingClient;

    @Override
    protected void onViewCreated() {
        mBillingClient = BillingClient.newBuilder(mActivity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        final BillingClientStateListener mState = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.e(TAG, "onBillingSetupFinished: billingResult = " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ) {
                    // Synchronous lookup of subscriptions already owned; its result is only logged
                    // and changes neither the list nor the ad setting.
                    Purchase.PurchasesResult res = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if (res != null) {
                        Log.e(TAG, "res = " + res.getBillingResult().getResponseCode() + " rs = " + res.getPurchasesList().size());
                    }
                    Log.e(TAG, "onBillingSetupFinished: OK");
                    // Product details are requested only after a successful setup, since the query
                    // needs a connected client.
                    queryProductsDescription();
                } else {
                    Log.e(TAG, "onBillingSetupFinished: failed, msg = " + billingResult.getDebugMessage());
                    onBillingRetrievalFailed(billingResult.getDebugMessage());
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection is shown through the same error path as a failed setup, with
                // this text as the message.
                AppSupportFragment.this.onBillingRetrievalFailed("Service Disconnected");
            }
        };

        mBillingClient.startConnection(mState);
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Log.e(TAG, "onPurchasesUpdated: " + billingResult.toString());
        // Only a successful update that carries a purchase list does anything; a cancelled or
        // failed flow leaves the screen as it is.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            boolean purchased = false;
            for (Purchase purchase : purchases) {
                purchase.getSku();
                // Pending or other non-purchased entries are neither acknowledged nor counted.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                    continue;
                purchased = true;
                // Acknowledgement is sent only for purchases that lack it, and its result is only
                // logged.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    mBillingClient.acknowledgePurchase(ackParams, ackResult ->
                            Log.e(TAG, "onPurchasesUpdated: acknowledge result = " + ackResult.getResponseCode()));
                }
            }
            // One toast and one ad change per update, however many purchases it holds; for
            // example, two owned subscriptions still show a single toast.
            if (purchased) {
                Toast.makeText(mActivity,
                        R.string.subscribing_success_text, Toast.LENGTH_LONG).show();
                Utils.setAdsEnabled(mActivity, false);
            }
        } else {
            billingResult.getResponseCode();
        }
    }

    private void queryProductsDescription() {
        // Product ids looked up as the SUBS type; the returned details, not this list, decide
        // which rows appear.
        List<String> skuList = new ArrayList<>();
        skuList.add("ariela.abonament.lunar.1.dolar");
        skuList.add("ariela.abonament.3.lunar");
        skuList.add("ariela.abonament.10.lunar");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        // initEntitiesList and onBillingRetrievalFailed both post their view work through
        // runOnUiThread, so this callback touches no views directly.
        mBillingClient.querySkuDetailsAsync(params.build(),
                (billingResult, list) -> {
                    Log.e(TAG, "queryProductsDescription: billingResult = " + billingResult.getResponseCode());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.e(TAG, "queryProductsDescription: products size = " + list.size());
                        for (int i = 0; i < list.size(); i++) {
                            SkuDetails item = list.get(i);
                            Log.e(TAG, "item = " + item.toString());
                        }
                        // A successful but empty result still reaches initEntitiesList, which then
                        // shows the error view instead of the list.
                        initEntitiesList(list);
                    } else {
                        onBillingRetrievalFailed(billingResult.getDebugMessage());
                    }
                });
    }

    private void initEntitiesList(List<SkuDetails> list) {
        mActivity.runOnUiThread(() -> {
            ListView optionList = (ListView) findViewById(R.id.listViewOptions);
            TextView errorView = (TextView) findViewById(R.id.noErrorTextView);
            // With no products, the error view keeps its layout text, since no message is
            // formatted on this path; the list is hidden.
            if (list.isEmpty()) {
                if (errorView != null)
                    errorView.setVisibility(View.VISIBLE);
                if (optionList != null)
                    optionList.setVisibility(View.GONE);
            } else {
                PurchasesAdapter adapter = new PurchasesAdapter(mActivity, list);
                if (optionList != null) {
                    // The divider is removed, so rows are spaced only by their own layout.
                    optionList.setDivider(null);
                    optionList.setAdapter(adapter);
                }
            }
        });
    }

    private void onBillingRetrievalFailed(String message) {
        runOnUiThread(() -> {
            Log.e(TAG, "onBillingRetrievalFailed: called(). Message = " + message);
            TextView errorView = (TextView) findViewById(R.id.noErrorTextView);
            ListView optionList = (ListView) findViewById(R.id.listViewOptions);

            if (errorView != null) {
                errorView.setVisibility(View.VISIBLE);
                // error_products_none is formatted with the message; a dropped connection, for
                // example, passes the text Service Disconnected.
                errorView.setText(String.format(mActivity.getResources().getString(R.string.error_products_none), message));
            }
            if (optionList != null)
                optionList.setVisibility(View.GONE);
        });
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_appdev_support;
    }

    /**
     * Caches a row's three views and is stored as the row's tag, so getView looks them up once per
     * inflated row.
     */
    private class ViewHolder {
        TextView name;
        TextView details;
        MaterialButton button;
    }

    private class PurchasesAdapter extends ArrayAdapter<SkuDetails> {
        /**
         * Compared case-insensitively with SkuDetails.getType(); a match replaces the button text
         * with subscriber_text formatted with the price, otherwise the button keeps its current
         * text.
         */
        private static final String SUBS_TEXT = "subs";
        PurchasesAdapter(Context context, List<SkuDetails> objects) {
            super(context, R.layout.app_support_item, objects);
        }

        @SuppressLint("StringFormatInvalid")
        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;

            // A null convertView means a new row is inflated and its holder attached; otherwise
            // the recycled row's holder is reused.
            if (convertView == null) {
                holder = new ViewHolder();

                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.app_support_item, parent, false);

                holder.name = convertView.findViewById(R.id.name);
                holder.details = convertView.findViewById(R.id.details);
                holder.button = convertView.findViewById(R.id.button);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            SkuDetails item = getItem(position);
            if (item != null) {
                holder.name.setText(item.getTitle());
                holder.details.setText(item.getDescription());
                if (SUBS_TEXT.equalsIgnoreCase(item.getType()))
                    holder.button.setText(
                            String.format(mActivity.getResources().getString(R.string.subscriber_text),
                                    item.getPrice()));

                // Set on every bind, replacing the listener from the row's previous item, so each
                // button buys the item now shown.
                holder.button.setOnClickListener(v -> {
                    BillingFlowParams purchaseParams =
                            BillingFlowParams.newBuilder()
                                    .setSkuDetails(item)
                                    .build();
                    // The returned result only reports whether the flow started and is logged; the
                    // purchase itself arrives through onPurchasesUpdated.
                    BillingResult res = mBillingClient.launchBillingFlow(mActivity, purchaseParams);
                    Log.e(TAG, "onBillingTrying: . Message = " + res.getDebugMessage());
                });
            }
            return convertView;
        }
    }

}
