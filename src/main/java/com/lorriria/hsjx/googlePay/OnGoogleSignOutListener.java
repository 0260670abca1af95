/*
 * Callback fired once a Google sign-out completes successfully.
 */
package com.lorriria.hsjx.googlePay;

public interface OnGoogleSignOutListener {
    void onSignOutSuccess();
}
