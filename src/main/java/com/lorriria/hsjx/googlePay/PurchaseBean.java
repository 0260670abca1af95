/*
 * Flat data object for one Google Play purchase, plus product details and game-side fields, filled
 * field by field through setters. Only three getters exist: acknowledgement, purchase state and
 * purchase token. The other private fields can be read only by reflection-based serialization such
 * as Gson. payload, adid and status are public and are assigned directly.
 */
package com.lorriria.hsjx.googlePay;

import com.android.billingclient.api.AccountIdentifiers;

/**
 * Google 订单信息，由 GoogleBillingManager.billPurchaseToBean 从 Purchase/SkuDetails 填充，
 * 经 Gson 转成 JSON 发给游戏（notifyPay）。
 */
public class PurchaseBean {

    private String orderId;
    private boolean acknowledged;
    private boolean autoRenewing;
    private String originalJson;
    private String packageName;
    private String signature;
    /**
     * Holds the billing library's integer purchase state, copied in by setPurchaseState.
     */
    private int purchaseState;
    private long purchaseTime;
    private String purchaseToken;
    private String sku;
    /**
     * An ordinary data field holding a copied value; this class does not override Object.hashCode.
     */
    private int hashCode;
    /**
     * 以下三项来自 SkuDetails，查不到商品详情时为 null
     */
    private String currency;
    /**
     * Gson uses field names as JSON keys by default, so the underscored names appear as-is in the
     * output.
     */
    private String order_amount;
    private String order_name;
    private AccountIdentifiers accountIdentifiers;

    /**
     * 下单时的 obfuscatedAccountId（游戏订单号）
     */
    public String payload;
    public String adid;
    /**
     * "success" 或 "fail"
     */
    public String status;

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public void setAutoRenewing(boolean autoRenewing) {
        this.autoRenewing = autoRenewing;
    }

    public void setOriginalJson(String originalJson) {
        this.originalJson = originalJson;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setHashCode(int hashCode) {
        this.hashCode = hashCode;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setOrder_amount(String order_amount) {
        this.order_amount = order_amount;
    }

    public void setOrder_name(String order_name) {
        this.order_name = order_name;
    }

    public void setAccountIdentifiers(AccountIdentifiers accountIdentifiers) {
        this.accountIdentifiers = accountIdentifiers;
    }
}
