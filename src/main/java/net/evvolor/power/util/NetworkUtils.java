/*
 * Reports connectivity from ConnectivityManager's active network, either as a coarse type code or
 * as whether it is connected.
 */
package net.evvolor.power.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * @ClassName: NetworkUtils
 * @Description: 网络工具类
 */
public class NetworkUtils {
    /**
     * Returns -1 when there is no connectivity service or no active network. Otherwise it returns
     * 2 for mobile and any unlisted type, -1 for MMS and Bluetooth, and 1 for Wi-Fi, WiMAX and
     * Ethernet, which fall out of the switch to the final return.
     */
    public static int getNetworkType(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return -1;
        }
        NetworkInfo networkInfo = null;
        try {
            networkInfo = cm.getActiveNetworkInfo();
        } catch (Exception ignored) {
        }
        if (networkInfo == null) {
            return -1;
        }
        switch (networkInfo.getType())
        {
            default:
                return 2;
            case ConnectivityManager.TYPE_MOBILE:
                return 2;
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_BLUETOOTH:
                return -1;
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
            case ConnectivityManager.TYPE_ETHERNET:
        }
        return 1;
    }
    public static boolean isNetworkConnected(Context context) {
        boolean connect = false;
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network throws here and is caught, so having no network gives false.
            connect = cm.getActiveNetworkInfo().isConnected();

        }catch (Exception e){
            e.printStackTrace();
        }
        return connect;
    }

}
