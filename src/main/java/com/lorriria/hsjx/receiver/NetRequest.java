/*
 * Watches connectivity changes and shows a toast telling the user to check the network whenever a
 * watched network is lost. Creating a NetRequest registers a NetworkCallbackImpl with the system
 * ConnectivityManager. Every other callback only calls the superclass.
 */
package com.lorriria.hsjx.receiver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.lorriria.hsjx.MyApplication;
import com.lorriria.hsjx.R;
import com.lorriria.hsjx.util.ToastUtil;

public class NetRequest{
    private final String TAG = NetRequest.class.getSimpleName();
    /**
     * The application-wide context is used both to look up the connectivity service and to show
     * the toast, so the callback does not depend on any activity.
     */
    private Context context = MyApplication.getContext();
    private ConnectivityManager.NetworkCallback networkCallback;
    private ConnectivityManager connectivityManager;
    public NetRequest() {
        // Below Lollipop nothing is registered, and networkCallback and connectivityManager stay
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            networkCallback = new NetworkCallbackImpl();
            // A request built with no added transports or capabilities, so the callback is not
            // limited to wifi or mobile data.
            NetworkRequest request = new NetworkRequest.Builder().build();
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.registerNetworkCallback(request, networkCallback);
        }
    }

    private class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {
        /**
         * *网络可用的回调
         **/
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
        }

        /**
         * *网络丢失的回调
         **/
        @Override
        public void onLost(Network network) {
            super.onLost(network);
            // onLost is the only callback with visible behaviour; each lost network fires it once.
            ToastUtil.showMsg(context,context.getResources().getString(R.string.tips_check_net));
        }

        /**
         * *当网络的某个能力发生变化时回调，可能会回调多次
         **/
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);

        }

        /**
         * *当建立网络连接时，回调连接的属性
         * 也就是说当连上的wifi或数据，获取一些网络参数
         */
        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
        }

        /**
         * 网络即将丢失的回调
         */
        @Override
        public void onLosing(Network network, int maxMsToLive) {
            super.onLosing(network, maxMsToLive);
        }

        /*
         * * 无法连接到一个网络的回调
         **/
        @Override
        public void onUnavailable() {
            super.onUnavailable();
        }
    }

}
