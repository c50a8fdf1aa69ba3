/*
 * Stand-in for Umeng's common SDK set-up (com.umeng.commonsdk.UMConfigure), a remote analytics service
 * that is not served by any registry here. It keeps nothing and sends nothing.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }
}
