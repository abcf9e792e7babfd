/*
 * Application that publishes itself as Instance and tells UploadData the process has started,
 * before any activity is created.
 */
package com.jaldaria.dgame.dGameAppAndroidCore;

import android.app.Application;

public class dGameApplication extends Application
{
    public static dGameApplication Instance=null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        dGameApplication.Instance=this;
        UploadData.onApplictionCreate();
    }
}
