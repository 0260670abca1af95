/*
 * Update data: newest versionCode, download url, forced-update flag.
 */
package com.lorriria.hsjx.update;

public class UpdateBean {
    public int versionCode;
    public String url;
    public boolean isCoerceUpdate;
}
