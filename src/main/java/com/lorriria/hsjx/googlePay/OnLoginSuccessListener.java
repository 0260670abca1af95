/*
 * Callback receiving sign, timestamp and trxId strings after login succeeds.
 */
package com.lorriria.hsjx.googlePay;

public interface OnLoginSuccessListener {
    void onSuccessResult(String sign, String timestamp, String trxId);
}
