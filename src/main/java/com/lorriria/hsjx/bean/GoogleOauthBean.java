/*
 * Pairs a client id string with the boolean flag isUseClientId.
 */
package com.lorriria.hsjx.bean;

public class GoogleOauthBean {
    public boolean isUseClientId;
    public String googleOAuthClientId;
}
