/*
 * Data holder for the protocol and privacy strings inside InitBean.
 */
package com.lorriria.hsjx.init;

public class AgreementConfig {
    public String protocol;
    public String privacy;
}
