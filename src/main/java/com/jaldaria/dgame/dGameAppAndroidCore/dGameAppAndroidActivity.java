/*
 * Launcher activity that publishes itself as Instance, then starts UploadData's SDK setup and
 * registers the app with WeChat on create; each resume is reported to UploadData too.
 */
package com.jaldaria.dgame.dGameAppAndroidCore;

import android.app.Activity;
import android.os.Bundle;

import com.melderen.poetry.puzzle.wxapi.WXEntryActivity;

/**
 * The launcher activity: sets up the SDKs and WeChat. The game's own view belongs to the engine.
 */
public class dGameAppAndroidActivity extends Activity
{
    /**
     * Holds the live launcher activity; AppTest checks it is the very activity Robolectric built.
     */
    public static dGameAppAndroidActivity Instance=null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        dGameAppAndroidActivity.Instance=this;
        UploadData.onActivityCreate();
        UploadData.Instance();
        WXEntryActivity.regToWx(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        UploadData.onActivityResume();
    }
}
