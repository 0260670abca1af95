/*
 * Plain data holder for a payment's status, SKU and order id.
 */
package com.lorriria.hsjx.googlePay;

public class PayBean {
    public String status;
    public String sku;
    public String orderId;
}
