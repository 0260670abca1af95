/*
 * Wraps a GoogleBillingManager to run Google Play purchases and report the results as EventBus
 * Message objects. The constructor connects the manager. Once the connection succeeds, it consumes
 * any purchases still pending. Each completed purchase triggers a SKU details lookup and then a
 * Message with what 3 carrying a PurchaseBean. Pending purchases found by consumeAllAsync are also
 * posted with what 3 but carry the Purchase itself, and a failed pending query posts what 5 with
 * the debug text. Failed purchase updates show a toast and call GooglePayCallBack.onError.
 */
package com.lorriria.hsjx.googlePay;

import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.lorriria.hsjx.R;
import com.lorriria.hsjx.util.ToastUtil;

import org.greenrobot.eventbus.EventBus;

public class GooglePayUtil {

	private GoogleBillingManager mGoogleBillingManager;

	public GooglePayUtil(Activity activity, GooglePayCallBack googlePayCallBack) {
		initGooglePay(activity, googlePayCallBack);
	}

	private void initGooglePay(Activity activity, GooglePayCallBack googlePayCallBack) {
		mGoogleBillingManager = new GoogleBillingManager();
		mGoogleBillingManager.initialize(activity,
				billingResult -> {
					// Only a successful connection starts the pending-purchase sweep, and it runs
					// with isForceQuery false.
					if (mGoogleBillingManager.isBillResultSuccess(billingResult)) {
						//消耗未消耗的订单
						consumeAllAsync(activity, false);
					}
				});
		//接收购买结果
		mGoogleBillingManager.setPurchasesUpdatedListener((billingResult, purchases) -> {
			// Success needs an OK result and a non-empty purchase list. An OK result with a null
			// or empty list falls to the failure branch.
			if (mGoogleBillingManager.isBillResultSuccess(billingResult) && purchases != null && purchases.size() > 0) {
				for (Purchase p : purchases) {
					// Each purchase gets its own asynchronous lookup, so messages may arrive in
					// any order. The lookup's result code is not checked, and the first detail is
					// used, or null when none came back.
					mGoogleBillingManager.querySkuDetailsAsync(GoogleBillingManager.getSku(p), (billingResult1, skuDetailsList) -> {
						SkuDetails skuDetails = null;
						if (skuDetailsList != null && skuDetailsList.size() > 0) {
							skuDetails = skuDetailsList.get(0);
						}
						PurchaseBean bean = mGoogleBillingManager.billPurchaseToBean(p, skuDetails);
						Message message = Message.obtain();
						message.what = 3;
						message.obj = bean;
						//支付成功
						EventBus.getDefault().post(message);
					});
				}
			} else {
				// The toast in this branch adds an N before the code so it can be told apart from
				// the generic failure toast below.
				if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR && TextUtils.isEmpty(billingResult.getDebugMessage()))) {
					// google play 未安装或 google play 未登录
					if (GoogleBillingManager.isInstallGoogleStore(activity)) {
						GoogleBillingManager.openGoogleStoreSetting(activity);
					} else {
						ToastUtil.showMsg(activity, activity.getResources().getString(R.string.google_pay_fail) + "(code=N" + billingResult.getResponseCode() + ")");
					}
				} else {
					ToastUtil.showMsg(activity, activity.getResources().getString(R.string.google_pay_fail) + "(code=" + billingResult.getResponseCode() + ")");
				}
				//支付失败
				if (billingResult != null) {
					googlePayCallBack.onError(billingResult.getResponseCode(), billingResult.getDebugMessage());
				}
			}
		});
		mGoogleBillingManager.setConsumeResponseListener((billingResult, purchaseToken) -> {
			if (!mGoogleBillingManager.isBillResultSuccess(billingResult)) {
				ToastUtil.showMsg(activity, activity.getResources().getString(R.string.google_tip_pay) + "(code=" + billingResult.getResponseCode() + ")");
			}
		});
	}

	/**
	 * 消耗未消耗的订单
	 */
	public void consumeAsync(Activity activity, boolean isForceQuery) {
		if (mGoogleBillingManager != null && activity != null) {
			BillingResult result = mGoogleBillingManager.consumeAllAsync(purchase -> mGoogleBillingManager.consumeAsync(purchase), isForceQuery);
			mGoogleBillingManager.isBillResultSuccess(result);
		}
	}

	/**
	 * 消耗未消耗的订单
	 */
	public void consumeAllAsync(Activity activity, boolean isForceQuery) {
		if (mGoogleBillingManager != null && activity != null) {
			// This uses the same what 3 as new purchases, but obj is a Purchase rather than a
			// PurchaseBean, so subscribers must check the object type.
			BillingResult result = mGoogleBillingManager.consumeAllAsync(purchase -> {
				mGoogleBillingManager.consumeAsync(purchase);
				Message message = Message.obtain();
				message.what = 3;
				message.obj = purchase;
				EventBus.getDefault().post(message);
			}, isForceQuery);
			// Only the query result is checked here. Failures of single consumes go to the consume
			// listener set in initGooglePay.
			if (!mGoogleBillingManager.isBillResultSuccess(result)) {
				//消耗未消耗订单失败
				Message message = Message.obtain();
				message.what = 5;
				message.obj = result.getDebugMessage();
				EventBus.getDefault().post(message);
			}
		}
	}

	public void querySkuDetailsAndPurchaseAsync(final String sku, final String obfuscatedAccountId, final String obfuscatedProfileId) {
		if (mGoogleBillingManager != null) {
			mGoogleBillingManager.querySkuDetailsAndPurchaseAsync(sku, obfuscatedAccountId, obfuscatedProfileId);
		}
	}

	public void destroy() {
		if (mGoogleBillingManager != null) {
			mGoogleBillingManager.destroy();
		}
	}

	/**
	 * Only purchase failures arrive here; successes go out through EventBus.
	 */
	public interface GooglePayCallBack {
		void onError(int code, String debugStr);
	}
}
