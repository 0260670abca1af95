/*
 * Wraps the Google Play Billing client for one-time in-app products. initialize builds the client
 * and connects it, and the query, purchase and consume methods then run against that client. Most
 * query and purchase paths first pass through checkBillReady, which requires the Play Store
 * package to be installed and the client to be connected, and which returns either an OK result or
 * a result with the custom code SELF_DEFINE_ERROR. Purchase and consume outcomes arrive through
 * this class's own listener methods, which forward them to the listeners the caller has set.
 * Purchases are copied into PurchaseBean objects, and price, currency and title are added when the
 * product details load.
 */
package com.lorriria.hsjx.googlePay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.lorriria.hsjx.R;
import com.lorriria.hsjx.util.PhoneUtils;
import com.lorriria.hsjx.util.ToastUtil;
import com.lorriria.hsjx.widget.MyAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * google billing 支付封装
 */

public class GoogleBillingManager implements PurchasesUpdatedListener, ConsumeResponseListener {

    /**
     * Package name of the Play Store app, used both to test whether it is installed and to open
     * its settings page.
     */
    private static final String GOOGLE_PACKET_NAME = "com.android.vending";
    /**
     * Response code for failures detected in this class rather than reported by the billing
     * library; createBillResult wraps it into a BillingResult.
     */
    private static final int SELF_DEFINE_ERROR = 10000;

    /**
     * Receives purchase updates forwarded from onPurchasesUpdated; while it is null, those updates
     * go nowhere.
     */
    private PurchasesUpdatedListener mPurchasesUpdatedListener;
    /**
     * Receives consume results forwarded from onConsumeResponse; while it is null, those results
     * go nowhere.
     */
    private ConsumeResponseListener mConsumeResponseListener;
    private BillingClient mBillingClient;
    /**
     * Set by initialize and used for toasts, string resources, the Play Store check and launching
     * the billing flow, so initialize must run before any other call.
     */
    private Activity mActivity;

    public void setPurchasesUpdatedListener(PurchasesUpdatedListener purchasesUpdatedListener) {
        mPurchasesUpdatedListener = purchasesUpdatedListener;
    }

    public void setConsumeResponseListener(ConsumeResponseListener consumeResponseListener) {
        mConsumeResponseListener = consumeResponseListener;
    }

    /**
     * 初始化
     */
    public void initialize(Activity activity, final InitializeCallback initializeCallback) {
        mActivity = activity;
        // The builder registers this object as the purchase listener, so every purchase result
        // comes back through onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(activity)
                //支持待处理的购买
                .enablePendingPurchases()
                .setListener(this).build();

        // Connecting is asynchronous: isReady stays false until setup finishes, so calls made
        // before then fail checkBillReady.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The callback is optional; when it is null, the setup result is dropped.
                if (initializeCallback != null) {
                    initializeCallback.onResult(billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * 查询所有的消耗和非消耗商品
     */
    public Purchase.PurchasesResult queryAllPurchases(QueryPurchaseCallback callback, boolean isShowMsg) {
        // When the billing client is not ready, the method returns null and never calls the
        // callback.
        if (isBillResultSuccess(checkBillReady(isShowMsg))) {
            // Reads the client's cached purchases synchronously, and only for one-time (INAPP)
            // products.
            Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
            // When there are no purchases, no detail lookup runs and the callback is never called.
            if (result != null && result.getPurchasesList() != null && result.getPurchasesList().size() > 0) {
                final List<PurchaseBean> billPurchaseList = new ArrayList<>();
                for (final Purchase purchase : result.getPurchasesList()) {
                    // Detail lookups run concurrently, so beans are appended in the order their
                    // responses arrive, not in the order of the purchase list.
                    querySkuDetailsAsync(getSku(purchase), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            // When no details come back, the bean is still added, but without
                            // currency, price or title.
                            SkuDetails skuDetails = null;
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                skuDetails = skuDetailsList.get(0);
                            }
                            PurchaseBean bean = billPurchaseToBean(purchase, skuDetails);
                            billPurchaseList.add(bean);
                            // Example: with 3 purchases, the callback fires once, on the third
                            // response, when the list size reaches 3.
                            if (billPurchaseList.size() == result.getPurchasesList().size()) {
                                if (callback != null) {
                                    callback.onResult(billPurchaseList);
                                }
                            }
                        }
                    });
                }
            }
            // Hands the raw purchase result back to the caller right away, while the bean list
            // arrives later through the callback.
            return mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        }
        return null;
    }

    /**
     * Consumes nothing itself: it only hands each qualifying purchase to the callback, which
     * decides what to do with it.
     */
    public BillingResult consumeAllAsync(final ConsumeCallback callback, boolean isShowMsg) {
        queryAllPurchases(new QueryPurchaseCallback() {
            @Override
            public void onResult(List<PurchaseBean> purchaseList) {
                for (PurchaseBean purchase : purchaseList) {
                    // Pending and already acknowledged purchases are skipped, so only paid
                    // purchases that are not yet acknowledged reach the callback.
                    if (!purchase.isAcknowledged() && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        if (callback != null) {
                            callback.onResult(purchase);
                        }
                    }
                }
            }
        }, isShowMsg);
        // This readiness result is computed immediately, before any purchase callback has run, and
        // it never shows a toast.
        return checkBillReady(false);
    }
    /**
     * 查询商品信息
    */
    public void querySkuDetailsAsync(String sku, SkuDetailsResponseListener listener) {
        // When the client is not ready (a toast is shown) or the sku is empty, no request is sent
        // and the listener is never called.
        if (isBillResultSuccess(checkBillReady(true)) && !TextUtils.isEmpty(sku)) {
            List<String> skuList = new ArrayList<>();
            skuList.add(sku);
            SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
            // Queries exactly one SKU, always as an INAPP product, so subscriptions are never
            // looked up here.
            skuDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            mBillingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), listener);
        }
    }

    /**
     * 查询商品详情 并购买
     */
    public void querySkuDetailsAndPurchaseAsync(String sku, final String obfuscatedAccountId, final String obfuscatedProfileId) {
        // The purchase can only start inside this callback, because launchBillingFlow needs the
        // SkuDetails object it receives.
        querySkuDetailsAsync(sku, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (isBillResultSuccess(billingResult) && skuDetailsList.size() > 0) {
                    launchPurchaseFlow(skuDetailsList.get(0), obfuscatedAccountId, obfuscatedProfileId);
                } else {
                    // The failure toast appends the response code with a Q prefix; for example,
                    // response code 4 shows "(code=Q4)".
                    ToastUtil.showMsg(mActivity, mActivity.getResources().getString(R.string.google_pay_fail) + "(code=Q" + billingResult.getResponseCode() + ")");
                }
            }
        });
    }

    /**
     * 支付功能
     */
    private void launchPurchaseFlow(SkuDetails skuDetails, String obfuscatedAccountId, String obfuscatedProfileId) {
        try {
            if (isBillResultSuccess(checkBillReady(true))) {
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setObfuscatedAccountId(obfuscatedAccountId).setObfuscatedProfileId(obfuscatedProfileId);
                BillingFlowParams flowParams = builder.setSkuDetails(skuDetails).build();
                BillingResult billingResult = mBillingClient.launchBillingFlow(mActivity, flowParams);
                // A non-OK result here only means the flow could not start; the outcome of the
                // purchase itself arrives later in onPurchasesUpdated.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    ToastUtil.showMsg(mActivity, billingResult.getDebugMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查billClient的状态
     */
    private BillingResult checkBillReady(boolean isShowMsg) {
        // The Play Store check runs first, so a missing store is the reason reported even when the
        // client is not ready either.
        if (!isInstallGoogleStore(mActivity)) {
            String errorMsg = mActivity.getResources().getString(R.string.google_not_install);
            if (isShowMsg) {
                ToastUtil.showMsg(mActivity, errorMsg);
            }
            return createBillResult(SELF_DEFINE_ERROR, errorMsg);
        }
        // Covers both a manager that was never initialized and a connection that has not finished
        // or has been lost.
        if (mBillingClient == null || !mBillingClient.isReady()) {
            String errorMsg = mActivity.getResources().getString(R.string.google_init_failure);
            if (isShowMsg) {
                ToastUtil.showMsg(mActivity, errorMsg);
            }
            return createBillResult(SELF_DEFINE_ERROR, errorMsg);
        }
        // Success is also wrapped as a BillingResult, so callers can test every path with
        // isBillResultSuccess.
        return createBillResult(BillingClient.BillingResponseCode.OK, "");
    }

    private BillingResult createBillResult(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    public boolean isBillResultSuccess(BillingResult billingResult) {
        // Only the OK code counts as success; SELF_DEFINE_ERROR and every library error code count
        // as failure.
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (mPurchasesUpdatedListener != null) {
            // Forwards the result unchanged; the purchase list can be null on errors or on
            // cancellation, so the listener has to handle that case.
            mPurchasesUpdatedListener.onPurchasesUpdated(billingResult, purchases);
        }
    }

    /**
     * 消耗商品
     */
    public void consumeAsync(PurchaseBean purchase) {
        // Checks only isReady, with no Play Store check, and needs mBillingClient to already
        // exist, so initialize must run first.
        if (mBillingClient.isReady()) {
            ConsumeParams.Builder builder = ConsumeParams.newBuilder();
            builder.setPurchaseToken(purchase.getPurchaseToken());
            // The result arrives in onConsumeResponse on this object, which passes it on to
            // mConsumeResponseListener.
            mBillingClient.consumeAsync(builder.build(), this);
        } else {
            ToastUtil.showMsg(mActivity, mActivity.getResources().getString(R.string.google_init_failure));
        }
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        if (mConsumeResponseListener != null) {
            mConsumeResponseListener.onConsumeResponse(billingResult, purchaseToken);
        }
    }

    /**
     *
     * @param feature SUBSCRIPTIONS SUBSCRIPTIONS_UPDATE
     */
    public BillingResult isFeatureSupported(String feature) {
       // Requires initialize to have run, because the feature string is passed straight to the
       // client.
       return mBillingClient.isFeatureSupported(feature);
    }

    /**
     * 销毁
     */
    public void destroy() {
        // After endConnection the client is no longer ready, so later calls fail their readiness
        // checks until initialize runs again.
        mBillingClient.endConnection();
    }

    /**
     * 查询所有已购买
     */
    public void queryPurchaseHistoryAsync() {
        // Queries INAPP purchase history asynchronously; when the client is not ready, only a
        // toast is shown.
        if (mBillingClient.isReady()) {
            mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                    if (isBillResultSuccess(billingResult) && list != null) {
                        for (PurchaseHistoryRecord record : list) {
                        }
                    }
                }
            });
        } else {
            ToastUtil.showMsg(mActivity, mActivity.getResources().getString(R.string.google_init_failure));
        }
    }

    public static boolean isInstallGoogleStore(Activity context) {
        // The store counts as installed when PhoneUtils.checkApkExist finds the Play Store package
        // name.
        return PhoneUtils.checkApkExist(context, GOOGLE_PACKET_NAME);
    }

    public static void openGoogleStoreSetting(final Activity context) {
        // Builds a dialog whose button opens the system app-details screen for the Play Store
        // package.
        MyAlertDialog myAlertDialog = new MyAlertDialog(context).builder()
                .setTitle(context.getResources().getString(R.string.modo_tip_text))
                .setMsg(context.getResources().getString(R.string.google_tip_setting))
                .setNegativeButton(context.getResources().getString(R.string.google_tip_set), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            // The package URI selects which app's details page the settings screen
                            // opens.
                            intent.setData(Uri.fromParts("package", GOOGLE_PACKET_NAME, null));
                            context.startActivity(intent);

                        } catch (Exception e) {
                            // When no activity can handle the intent, the exception is caught here
                            // and only printed.
                            e.printStackTrace();
                        }
                    }
                });
        myAlertDialog.showFinishBtn();
        myAlertDialog.show();
    }

    /**
     * Copies the purchase fields into a PurchaseBean; the sku is only the first SKU, and the
     * payload is parsed from the raw JSON.
     */
    public PurchaseBean billPurchaseToBean(Purchase purchase, SkuDetails skuDetails) {
        PurchaseBean purchaseBean = new PurchaseBean();
        purchaseBean.setOrderId(purchase.getOrderId());
        purchaseBean.setAcknowledged(purchase.isAcknowledged());
        purchaseBean.setAutoRenewing(purchase.isAutoRenewing());
        purchaseBean.setOriginalJson(purchase.getOriginalJson());
        purchaseBean.setPackageName(purchase.getPackageName());
        purchaseBean.setSignature(purchase.getSignature());
        purchaseBean.setPurchaseState(purchase.getPurchaseState());
        purchaseBean.setPurchaseTime(purchase.getPurchaseTime());
        purchaseBean.setPurchaseToken(purchase.getPurchaseToken());
        purchaseBean.setSku(getSku(purchase));
        purchaseBean.setHashCode(purchase.hashCode());
        GoogleBillOriginal original = new Gson().fromJson(purchase.getOriginalJson(), GoogleBillOriginal.class);
        purchaseBean.payload = original.obfuscatedAccountId;
        // When details are null, currency, amount and name stay unset.
        if (skuDetails != null) {
            purchaseBean.setCurrency(skuDetails.getPriceCurrencyCode());
            // The amount is the store's formatted price string, which includes the currency
            // symbol, rather than a number.
            purchaseBean.setOrder_amount(skuDetails.getPrice());
            purchaseBean.setOrder_name(skuDetails.getTitle());
        }
        purchaseBean.setAccountIdentifiers(purchase.getAccountIdentifiers());
        return purchaseBean;
    }

    public static String getSku(Purchase purchase) {
        // Returns the first SKU; for a null purchase or an empty SKU list it returns an empty
        // string. For example, SKUs [a, b] give a.
        String sku = "";
        if (purchase != null && purchase.getSkus().size() > 0){
            sku = purchase.getSkus().get(0);
        }
        return sku;
    }

    /**
     * 初始化的接口回调
     */
    public interface InitializeCallback {
        void onResult(BillingResult billingResult);
    }

    /**
     * 消耗的接口回调
     */
    public interface ConsumeCallback {
        void onResult(PurchaseBean purchase);
    }

    /**
     * 查询的接口回调
     */
    public interface QueryPurchaseCallback {
        /**
         * Receives the full bean list once every purchase's detail lookup has answered.
         */
        void onResult(List<PurchaseBean> purchaseList);
    }

    /**
     * Gson target for the raw purchase JSON; any other fields in that JSON are ignored.
     */
    class GoogleBillOriginal {
        String obfuscatedAccountId;
    }
}
