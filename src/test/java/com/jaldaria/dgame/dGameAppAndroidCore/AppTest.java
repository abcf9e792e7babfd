/*
 * Robolectric tests that drive the shell the way Android and the game do. Each test starts with
 * dGameAppAndroidActivity fully set up and AppsFlyerLib.getInstance mocked, then calls UploadData,
 * WXEntryActivity or an SDK callback and checks what reached each SDK. ThinkingData, GDT and
 * game-bridge results are read back from the log through ShadowLog, because those stubs log
 * instead of sending. AppsFlyer calls are verified on the mock instead. UploadData.s_pInstance is
 * cleared before each activity start, so every test works with a new singleton.
 */
package com.jaldaria.dgame.dGameAppAndroidCore;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.melderen.poetry.puzzle.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.commonsdk.UMConfigure;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The jobs of the shell, through the app as Android and the game start it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest
{
    /**
     * Static mock scope, opened in start and closed in stop; if it were left open, the next
     * mockStatic on AppsFlyerLib in the same thread would fail.
     */
    private MockedStatic<AppsFlyerLib> m_pAFStatic;
    /**
     * The AppsFlyerLib that the shell receives from getInstance; tests verify calls on it and
     * capture the conversion listener passed to init.
     */
    private final AppsFlyerLib m_pAF=mock(AppsFlyerLib.class);
    private ActivityController<dGameAppAndroidActivity> m_pActivity;
    private Application m_pApp;

    @Before
    public void start()
    {
        // The static mock must be in place before the activity is built, since setup already calls
        // AppsFlyer (see startSetsUpEverySdk).
        m_pAFStatic=mockStatic(AppsFlyerLib.class);
        m_pAFStatic.when(AppsFlyerLib::getInstance).thenReturn(m_pAF);
        // Without this, the setup below could reuse an UploadData built against an earlier test's
        // application and mock.
        UploadData.s_pInstance=null;
        m_pApp=RuntimeEnvironment.getApplication();
        // setup() runs create, start, resume and visible, so both onCreate and onResume have
        // reached UploadData before any test body runs.
        m_pActivity=Robolectric.buildActivity(dGameAppAndroidActivity.class).setup();
    }

    @After
    public void stop()
    {
        m_pAFStatic.close();
    }

    /**
     * Returns the messages logged under tag, oldest first; earlier records of the same test stay
     * in the list, so callers compare counts or take the last one.
     */
    private static List<String> logs(String tag)
    {
        List<String> pList=new ArrayList<>();
        for(ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) pList.add(item.msg);
        return pList;
    }

    /** The ThinkingData records of one type, oldest first. */
    private static List<JSONObject> tga(String type) throws Exception
    {
        List<JSONObject> pList=new ArrayList<>();
        for(String line : logs("ThinkingAnalytics"))
        {
            // Every line under this tag must parse as JSON; a plain message such as the stub's
            // "bad property" error would make this throw and fail the test.
            JSONObject pRecord=new JSONObject(line);
            if(pRecord.getString("#type").equals(type)) pList.add(pRecord);
        }
        return pList;
    }

    private static JSONObject lastTga(String type) throws Exception
    {
        List<JSONObject> pList=tga(type);
        // Throws when no record of that type exists, which fails the test rather than returning
        // null.
        return pList.get(pList.size()-1);
    }

    private static String lastGameEvent()
    {
        List<String> pList=logs("dGameAppAndroidLib");
        // Throws if the game bridge logged nothing yet; otherwise this is the newest
        // type,arg,arg,arg,key=value line.
        return pList.get(pList.size()-1);
    }

    private static String distinctId()
    {
        // This is the id the shell also hands to AppsFlyer as customer user id and to ThinkingData
        // as custom_user_id.
        return UploadData.Instance().m_pTGA.getDistinctId();
    }

    @Test
    public void startSetsUpEverySdk() throws Exception
    {
        assertSame(m_pApp, dGameApplication.Instance);
        assertSame(m_pActivity.get(), dGameAppAndroidActivity.Instance);
        // GDT gets exactly init then START_APP, once each and in that order; the package logged is
        // the app's package, not the shell's Java package.
        assertEquals(List.of("init com.melderen.poetry.puzzle appId=gdt-app-id channel=gdt-channel", "logAction START_APP"), logs("GDTAction"));
        verify(m_pAF).init(eq(myConfig.APPS_FLYER_APP_ID), any(AppsFlyerConversionListener.class), any());
        verify(m_pAF).setCustomerUserId(distinctId());
        verify(m_pAF).setOutOfStore("tencentams");
        verify(m_pAF).startTracking(m_pApp);
        // user_channel must be the newest track record after setup, so no automatic ta_app_start
        // follows it at start.
        JSONObject pChannel=lastTga("track");
        assertEquals("user_channel", pChannel.getString("#event_name"));
        assertEquals(distinctId(), pChannel.getJSONObject("properties").getString("custom_user_id"));
        // The string given to AppsFlyer as out-of-store source is also stored as the ThinkingData
        // user property channel.
        assertEquals("tencentams", lastTga("user_set").getJSONObject("properties").getString("channel"));
        assertEquals(myConfig.UMENG_APP_ID, UMConfigure.sAppkey);
        assertEquals(myConfig.BUGLY_APPID, CrashReport.getAppID());
        // The first broadcast is the WeChat SDK's app-register intent, which shows that regToWx
        // reached registration during onCreate.
        assertEquals("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER", shadowOf(m_pApp).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void tgaUploadTracksTypedValues() throws Exception
    {
        // Pairs are key@type=value. int, double and date are converted; a date that fails to
        // parse, or an unknown type such as long, drops the whole pair; sdk and eventName select
        // the route and are not properties.
        UploadData.Instance().Upload("sdk=TGA,eventName=E,k=v,n@int=3,p@double=1.5,d@date=2026-01-02 03:04:05,bad@date=soon,x@long=1");
        JSONObject pEvent=lastTga("track");
        assertEquals("E", pEvent.getString("#event_name"));
        JSONObject pProps=pEvent.getJSONObject("properties");
        assertEquals("v", pProps.get("k"));
        assertEquals(3, pProps.get("n"));
        assertEquals(1.5, pProps.get("p"));
        // The value comes back as text with .000 appended, because the ThinkingData stub reformats
        // Date values with milliseconds when copying them.
        assertEquals("2026-01-02 03:04:05.000", pProps.get("d"));
        assertFalse(pProps.has("bad") || pProps.has("x") || pProps.has("x@long") || pProps.has("sdk") || pProps.has("eventName"));
    }

    @Test
    public void tgaRoutesByEventName() throws Exception
    {
        UploadData pData=UploadData.Instance();
        // eventName picks the call: user_set and user_setOnce go to those SDK methods with the
        // remaining pairs, and any other name, such as commonEvent, is tracked as an event.
        pData.Upload("sdk=TGA,eventName=commonEvent,level@int=7");
        pData.Upload("sdk=TGA,eventName=user_set,coins@int=10");
        pData.Upload("sdk=TGA,eventName=user_setOnce,first=yes");
        pData.Upload("sdk=TGA,eventName=E");
        assertEquals(7, lastTga("track").getJSONObject("properties").get("level"));
        assertEquals(10, lastTga("user_set").getJSONObject("properties").get("coins"));
        assertEquals("yes", lastTga("user_setOnce").getJSONObject("properties").get("first"));

        int nTracks=tga("track").size();
        // autoTrack is not tracked as an event; the unchanged count plus the records below show
        // that it switches on automatic end and start events.
        pData.Upload("sdk=TGA,eventName=autoTrack");
        assertEquals(nTracks, tga("track").size());
        // Stopping the only started activity brings the stub's started count to zero, which logs
        // ta_app_end; starting it again logs ta_app_start.
        m_pActivity.pause().stop();
        assertEquals("ta_app_end", lastTga("track").getString("#event_name"));
        m_pActivity.start();
        assertEquals("ta_app_start", lastTga("track").getString("#event_name"));
    }

    @Test
    public void afUploadTracksTypedValues()
    {
        // Same pairs as for ThinkingData, minus x@long; AppsFlyer gets a map of typed values, and
        // the date stays a Date in the default time zone rather than text.
        UploadData.Instance().Upload("sdk=AF,eventName=E,k=v,n@int=3,p@double=1.5,d@date=2026-01-02 03:04:05,bad@date=soon");
        ArgumentCaptor<Map<String, Object>> pValues=ArgumentCaptor.forClass(Map.class);
        verify(m_pAF).trackEvent(any(), eq("E"), pValues.capture());
        Map<String, Object> pMap=pValues.getValue();
        // Exactly k, n, p and d remain; bad, sdk and eventName must all be absent.
        assertEquals(4, pMap.size());
        assertEquals("v", pMap.get("k"));
        assertEquals(3, pMap.get("n"));
        assertEquals(1.5, pMap.get("p"));
        assertEquals(new java.util.GregorianCalendar(2026, java.util.Calendar.JANUARY, 2, 3, 4, 5).getTime(), pMap.get("d"));
    }

    @Test
    public void malformedUploadsAreIgnored() throws Exception
    {
        int nRecords=logs("ThinkingAnalytics").size();
        UploadData pData=UploadData.Instance();
        // null, an unknown sdk, and a missing eventName for either SDK must all produce nothing,
        // and must not throw.
        pData.Upload(null);
        pData.Upload("sdk=XX,eventName=E,k=v");
        pData.Upload("sdk=TGA,k=v");
        pData.Upload("sdk=AF,k=v");
        assertEquals(nRecords, logs("ThinkingAnalytics").size());
        verify(m_pAF, never()).trackEvent(any(), any(), any());

        // Inside an accepted upload, a pair with an empty value, with no '=' or with an empty key
        // is skipped on its own, while the rest still goes through.
        pData.Upload("sdk=TGA,eventName=E,empty=,alone,=v,k=v");
        JSONObject pProps=lastTga("track").getJSONObject("properties");
        assertEquals("v", pProps.get("k"));
        assertEquals(3, pProps.length()); // k, and the super properties custom_user_id and channel
    }

    @Test
    public void attributionReachesThinkingData() throws Exception
    {
        // The listener given to AppsFlyer at init is captured, so the test can play AppsFlyer's
        // conversion callback itself.
        ArgumentCaptor<AppsFlyerConversionListener> pListener=ArgumentCaptor.forClass(AppsFlyerConversionListener.class);
        verify(m_pAF).init(any(), pListener.capture(), any());
        Map<String, Object> pData=new HashMap<>();
        pData.put("media_source", "ads");
        pData.put("campaign", "c1");
        pData.put("click_time", "t1");
        pListener.getValue().onConversionDataSuccess(pData);

        // One callback yields two user_setOnce records, neither carrying click_time, yet
        // click_time appears on later tracks.
        List<JSONObject> pOnce=tga("user_setOnce");
        assertEquals(2, pOnce.size());
        for(JSONObject pRecord : pOnce) assertFalse(pRecord.getJSONObject("properties").has("click_time"));
        UploadData.Instance().Upload("sdk=TGA,eventName=E");
        // After the callback every track carries media_source renamed to user_mediasource, plus
        // campaign and click_time, as super properties.
        JSONObject pProps=lastTga("track").getJSONObject("properties");
        assertEquals("ads", pProps.get("user_mediasource"));
        assertEquals("c1", pProps.get("campaign"));
        assertEquals("t1", pProps.get("click_time"));
        assertFalse(pProps.has("media_source"));
    }

    @Test
    public void initSendsAccount()
    {
        UploadData.Instance().Init();
        // Init sends the game one event whose key is account and whose value is the ThinkingData
        // distinct id.
        assertEquals("7,0,0,0,account=" + distinctId(), lastGameEvent());
    }

    @Test
    public void loginWithoutWeChatSaysNotInstalled()
    {
        // With no com.tencent.mm package installed, Login reports #notinstall to the game instead
        // of opening WeChat.
        WXEntryActivity.Login();
        assertEquals("7,0,0,0,wxUserCode=#notinstall", lastGameEvent());
    }

    @Test
    public void loginAsksWeChat()
    {
        PackageInfo pWeChat=new PackageInfo();
        pWeChat.packageName="com.tencent.mm";
        // A package named com.tencent.mm is all the shell needs to treat WeChat as installed.
        shadowOf(m_pApp.getPackageManager()).installPackage(pWeChat);
        WXEntryActivity.Login();
        // Login's request leaves as an activity start aimed at WeChat; its extras rebuild into the
        // SendAuth.Req the shell sent.
        Intent pIntent=shadowOf(m_pApp).getNextStartedActivity();
        assertEquals("com.tencent.mm", pIntent.getComponent().getPackageName());
        SendAuth.Req pReq=new SendAuth.Req(pIntent.getExtras());
        assertEquals("snsapi_userinfo", pReq.scope);
        assertEquals("dgame_wechat_sdk", pReq.state);
    }

    /** Plays WeChat's part: its answer, sent to this app's WXEntryActivity as WeChat sends it. */
    private Intent weChatAnswer(int errCode)
    {
        SendAuth.Resp pResp=new SendAuth.Resp();
        pResp.errCode=errCode;
        pResp.code="CODE1";
        Bundle pBundle=new Bundle();
        pResp.toBundle(pBundle);
        MMessageActV2.Args pArgs=new MMessageActV2.Args();
        pArgs.targetPkgName=m_pApp.getPackageName();
        pArgs.bundle=pBundle;
        // The response is sent through MMessageActV2.send with a context that reports WeChat's
        // package name, so the SDK builds the intent WeChat would; that intent is taken from the
        // shadow and given the wx_token_key extra before delivery.
        MMessageActV2.send(new ContextWrapper(m_pApp)
        {
            @Override
            public String getPackageName()
            {
                return "com.tencent.mm";
            }
        }, pArgs);
        return shadowOf(m_pApp).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    }

    @Test
    public void weChatAnswersReachTheGame() throws Exception
    {
        // Each code maps to one value for the game: the auth code on success, then #cancel,
        // #reject and #error; every answer must also finish WXEntryActivity.
        int[] arrCodes={BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_SENT_FAILED};
        String[] arrEvents={"CODE1", "#cancel", "#reject", "#error"};
        for(int i=0; i<arrCodes.length; i++)
        {
            WXEntryActivity pEntry=Robolectric.buildActivity(WXEntryActivity.class, weChatAnswer(arrCodes[i])).create().get();
            assertEquals("7,0,0,0,wxUserCode=" + arrEvents[i], lastGameEvent());
            assertTrue(pEntry.isFinishing());
        }
        // An entry activity that already exists gets a second answer through onNewIntent and must
        // forward it the same way.
        ActivityController<WXEntryActivity> pEntry=Robolectric.buildActivity(WXEntryActivity.class).create();
        pEntry.newIntent(weChatAnswer(BaseResp.ErrCode.ERR_USER_CANCEL));
        assertEquals("7,0,0,0,wxUserCode=#cancel", lastGameEvent());
        // The answer comes to a fresh process, where the game's activity never ran regToWx.
        Field pApi=WXEntryActivity.class.getDeclaredField("api");
        pApi.setAccessible(true);
        // Clearing the static api imitates that fresh process; the entry activity must still read
        // the answer and pass the code on.
        pApi.set(null, null);
        Robolectric.buildActivity(WXEntryActivity.class, weChatAnswer(BaseResp.ErrCode.ERR_OK)).create();
        assertEquals("7,0,0,0,wxUserCode=CODE1", lastGameEvent());
    }

    @Test
    public void manifestDeclaresThePermission() throws Exception
    {
        // The permission must be declared by the app package itself, since getPermissionInfo
        // reports the declaring package.
        assertEquals("com.melderen.poetry.puzzle", m_pApp.getPackageManager().getPermissionInfo(Manifest.permission.KW_SDK_BROADCAST, 0).packageName);
    }
}
