/*
 * Carries the application context and app id that sharedInstance keys on.
 */
package cn.thinkingdata.android;

import android.content.Context;

/**
 * Stand-in for the ThinkingData SDK's TDConfig, which no registry serves here: the project's app id
 * and application for ThinkingAnalyticsSDK.
 */
public class TDConfig
{
    final Context mContext;
    final String mAppId;

    private TDConfig(Context context, String appId)
    {
        this.mContext=context.getApplicationContext();
        this.mAppId=appId;
    }

    /** The stand-in sends nothing, so serverUrl goes unused. */
    public static TDConfig getInstance(Context context, String appId, String serverUrl)
    {
        return new TDConfig(context, appId);
    }
}
