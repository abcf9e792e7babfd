/*
 * Only init and logAction exist; each call yields one log line.
 */
package com.qq.gdt.action;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the GDT action SDK, Tencent's ad-attribution service, which no registry serves
 * here: it writes what it receives to the log (tag GDTAction) and sends nothing.
 */
public class GDTAction
{
    private static final String TAG="GDTAction";

    public static void init(Context context, String appId, String appKey, String channelId)
    {
        Log.i(TAG, "init " + context.getPackageName() + " appId=" + appId + " channel=" + channelId);
    }

    public static void logAction(String actionType)
    {
        Log.i(TAG, "logAction " + actionType);
    }
}
