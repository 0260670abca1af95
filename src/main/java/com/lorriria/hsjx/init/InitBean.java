/*
 * Gson target for the response fetched by InitHttp.getInitConfig. Fields are filled by matching
 * JSON names, and fields missing from the JSON stay null or false.
 */
package com.lorriria.hsjx.init;

import com.lorriria.hsjx.bean.GoogleOauthBean;
import com.lorriria.hsjx.bean.NativeConfig;
import com.lorriria.hsjx.update2.AppUpdateBean;

import java.util.List;

public class InitBean {
    public boolean isShowInput;//是否显示服务器选择入口（true：显示，false：不显示）
    public String url;//游戏html路径

    public ConfigUrl configUrl;


    public String params;
    public String rsa;
    public AppUpdateBean update;//app更新信息
    public List<String> skuList;//商品列表
    public NativeConfig nativeConfig;//internationalcode:国际电话区域码,type:国内外参数 0:国内，1：国际 logintype:不同登录 0，游客，1:googleAuth
    public GoogleOauthBean oAuth;
    public AgreementConfig agreementConfig;
}
