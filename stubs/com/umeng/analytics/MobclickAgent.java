/*
 * Stand-in for Umeng's analytics SDK (com.umeng.analytics.MobclickAgent), a remote service that is not
 * served by any registry here. It records nothing and sends nothing; it only lets the app's calls run.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onEvent(Context context, String eventId) {
    }
}
