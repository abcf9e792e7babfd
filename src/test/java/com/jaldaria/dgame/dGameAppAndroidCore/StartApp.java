/*
 * Starts the shell as Android would, then calls Init, one ThinkingData upload, one AppsFlyer
 * upload and Login once each, so the logs show every path; unlike AppTest, AppsFlyerLib is not
 * mocked here.
 */
package com.jaldaria.dgame.dGameAppAndroidCore;

import com.appsflyer.AppsFlyerLib;
import com.melderen.poetry.puzzle.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start example (README): starts the app and plays the game's part once. It asserts nothing. */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void run()
    {
        // AppsFlyer's own log shows what reaches it.
        AppsFlyerLib.getInstance().setDebugLog(true);
        Robolectric.buildActivity(dGameAppAndroidActivity.class).setup();
        UploadData.Instance().Init();
        UploadData.Instance().Upload("sdk=TGA,eventName=level_up,level@int=3");
        UploadData.Instance().Upload("sdk=AF,eventName=af_purchase,af_revenue@double=6.0");
        WXEntryActivity.Login();
    }
}
