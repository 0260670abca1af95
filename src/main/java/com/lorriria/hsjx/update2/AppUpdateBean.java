package com.lorriria.hsjx.update2;

public class AppUpdateBean {
    /**
     * versionNo : 12
     * versionName : v1.1
     * apkUrl : http://www.baidu.com //apk地址
     * versionInfo : 1.优化界面
     * 2.其他优化
     * isForceUpdate:0
     * md5:md5值
     */
    public int versionNo;
    public String versionName;
    public String apkUrl;
    public String versionInfo;
    public int isForceUpdate;
    public String md5;
}
