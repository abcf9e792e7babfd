/*
 * Sets up the app's analytics, attribution and crash-reporting SDKs and routes game events to them
 * through one text format. The shared instance is created by Instance or by the constructor. It
 * initialises ThinkingAnalytics, AppsFlyer, Umeng and Bugly in turn and records the device's
 * identity and channel. Upload takes a comma-separated list of key=value pairs, picks the target
 * SDK from its sdk pair, converts typed values and sends the rest as event properties. The static
 * hooks drive GDT action tracking from the application and activity lifecycle and need no
 * instance.
 */
package com.jaldaria.dgame.dGameAppAndroidCore;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import cn.thinkingdata.android.TDConfig;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.qq.gdt.action.GDTAction;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadData
{
    /**
     * The constructor writes this field, so even a direct new replaces whatever Instance returned
     * before.
     */
    protected static UploadData s_pInstance=null;
    private   String TAG="UPLOAD";
    /**
     * Built in the constructor; its distinct id doubles as the AppsFlyer customer user id and as
     * the account id passed on by Init.
     */
    protected ThinkingAnalyticsSDK m_pTGA;

    /**
     * Needs dGameApplication.Instance and dGameAppAndroidActivity.Instance to be set, because both
     * are dereferenced here. m_pTGA is created first because the Upload calls made later during
     * setup send through it.
     */
    public UploadData()
    {
        UploadData.s_pInstance=this;

        //塔吉斯
        this.m_pTGA=ThinkingAnalyticsSDK.sharedInstance(TDConfig.getInstance(dGameApplication.Instance, myConfig.TGA_APPID, myConfig.TGA_SERVER_URL));
        // Identifies the user by the SDK's own distinct id, so events carry the same id that the
        // rest of this class reports.
        this.m_pTGA.identify(this.m_pTGA.getDistinctId());

        // Forwards AppsFlyer conversion data into ThinkingAnalytics; the other three callbacks
        // only log.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener()
        {
            @Override
            public void onConversionDataSuccess(Map<String, Object> map)
            {
                Log.d(TAG, "ConversionData");
                for (String attrName : map.keySet())
                {
                    Log.d(TAG, "attribute: " + attrName + " = " + map.get(attrName));
                    Object attrValue = map.get(attrName);
                    // media_source is renamed before the check below, so its value is stored as
                    // user_mediasource.
                    if (attrName.equals("media_source"))
                    {
                        attrName="user_mediasource";
                    }
                    // Keys in this list are also written once per user. Every key, listed or not,
                    // becomes a super property through commonEvent, so media_source=organic sends
                    // both user_setOnce and commonEvent with user_mediasource=organic.
                    if (
                            attrName.equals("af_status") ||
                            attrName.equals("user_mediasource") ||
                            attrName.equals("campaign") ||
                            attrName.equals("campaign_id") ||
                            attrName.equals("adset") ||
                            attrName.equals("adset_id") ||
                            attrName.equals("af_ad") ||
                            attrName.equals("ad_id") ||
                            attrName.equals("af_siteid") ||
                            attrName.equals("af_store") ||
                            attrName.equals("media_source")
                    )
                    {
                        Upload("sdk=TGA,eventName=user_setOnce,"+attrName+"=" + attrValue);
                    }
                    // The value is joined in as text and then split again by SplitEquals, so a
                    // value containing a comma or an equals sign keeps only its first part.
                    Upload("sdk=TGA,eventName=commonEvent,"+attrName+"=" + attrValue);
                }
            }

            @Override
            public void onConversionDataFail(String s)
            {
                Log.d(TAG, "error getting conversion data: " + s);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map)
            {
                for (String attrName : map.keySet())
                {
                    Log.d(TAG, "attribute: " + attrName + " = " + map.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String s)
            {
                Log.d(TAG, "error onAttributionFailure : " + s);
            }
        };
        // Uses the activity's application context, so the activity instance must already exist.
        AppsFlyerLib.getInstance().init(myConfig.APPS_FLYER_APP_ID, conversionListener, dGameAppAndroidActivity.Instance.getApplicationContext());

        // On API 29 and later the Android ID is read here and handed to AppsFlyer explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            String androidId = Settings.System.getString(dGameApplication.Instance.getContentResolver(), Settings.System.ANDROID_ID);
            AppsFlyerLib.getInstance().setAndroidIdData(androidId);
        }

        AppsFlyerLib.getInstance().setCollectIMEI(true);
        AppsFlyerLib.getInstance().setCollectAndroidID(true);
        AppsFlyerLib.getInstance().setCollectOaid(true);
        AppsFlyerLib.getInstance().startTracking(dGameApplication.Instance);

        // Links AppsFlyer to the same distinct id and also stores it as the custom_user_id super
        // property.
        AppsFlyerLib.getInstance().setCustomerUserId(this.m_pTGA.getDistinctId());
        Upload("sdk=TGA,eventName=commonEvent,custom_user_id="+this.m_pTGA.getDistinctId());

        // Fixed channel name, reported to AppsFlyer as the out-of-store source and to
        // ThinkingAnalytics as a user_channel event, a super property and a user property.
        String CHANNEL_ID="tencentams";
        AppsFlyerLib.getInstance().setOutOfStore(CHANNEL_ID);
        Upload("sdk=TGA,eventName=user_channel,channel="+CHANNEL_ID);
        Upload("sdk=TGA,eventName=commonEvent,channel="+CHANNEL_ID);
        Upload("sdk=TGA,eventName=user_set,channel="+CHANNEL_ID);

        //友盟
        if(myConfig.UMENG_APP_ID.length()>0)
        {
            // Reached only when an Umeng app id is configured; an empty id skips Umeng entirely.
            String UMENG_CHANNEL=myConfig.UMENG_CHANNEL;
            // CHANNEL_ID is a non-empty literal, so this branch always runs and
            // myConfig.UMENG_CHANNEL is always replaced.
            if(CHANNEL_ID.length()>0)
            {
                UMENG_CHANNEL=CHANNEL_ID;
            }
            UMConfigure.init(dGameApplication.Instance,myConfig.UMENG_APP_ID, UMENG_CHANNEL, UMConfigure.DEVICE_TYPE_PHONE,null);
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        }

        //bugly
        Context context = dGameAppAndroidActivity.Instance.getApplicationContext();
        // Starts Bugly crash reporting with the configured app id and the debug flag off.
        CrashReport.initCrashReport(context, myConfig.BUGLY_APPID, false);
    }

    /**
     * Builds the instance on the first call, which runs all the SDK setup in the constructor, so
     * the first call must come after the activity exists.
     */
    public static UploadData Instance()
    {
        if(UploadData.s_pInstance==null)
        {
            UploadData.s_pInstance=new UploadData();
        }
        return UploadData.s_pInstance;
    }

    /**
     * Initialises GDT action tracking when a GDT app id is configured; an empty id turns off both
     * GDT calls in this class.
     */
    public static void onApplictionCreate()
    {
        if(myConfig.GDT_APP_ID.length()>0)
        {
            GDTAction.init(dGameApplication.Instance, myConfig.GDT_APP_ID, myConfig.GDT_APP_KEY, myConfig.GDT_CHANNEL_ID);
        }
    }

    /**
     * Logs START_APP on every resume, behind the same app-id check as onApplictionCreate, which
     * must have run first.
     */
    public static void onActivityResume()
    {
        //广点通
        if(myConfig.GDT_APP_ID.length()>0)
        {
            GDTAction.logAction("START_APP");
        }
    }

    public static void onActivityCreate()
    {
    }
    /**
     * Sends the ThinkingAnalytics distinct id to the game library under the key account, in the
     * same sendEvent form the WeChat results use.
     */
    public void Init()
    {
        dGameAppAndroidLib.sendEvent(7,  0,  0,  0,  "account",  this.m_pTGA.getDistinctId());
    }
    /**
     * Removes the sdk and eventName pairs while reading them, so neither becomes an event
     * property. A key may carry a type after @, namely double, int or date (yyyy-MM-dd HH:mm:ss);
     * other values are sent as strings. For example
     * sdk=TGA,eventName=level_up,level@int=5,mode=hard tracks level_up with the integer level 5
     * and mode hard. An unknown sdk or an empty eventName sends nothing.
     */
    public void Upload(String parm)
    {
        HashMap<String,String> ParmMap=this.SplitEquals(parm);
        String sdk=this.GetMapString("sdk",ParmMap,true);

        if(sdk.equals("AF"))
        {
            String _eventName = this.GetMapString("eventName", ParmMap, true);
            if (_eventName.length() > 0)
            {
                Map<String, Object> eventValues = new HashMap<String, Object>();
                for (Map.Entry<String, String> entry : ParmMap.entrySet())
                {
                    String _key = entry.getKey();
                    String _value = entry.getValue();
                    // Skips an empty key, such as the one a segment like =x produces.
                    if (_key == null || _value == null || _key.length() <= 0) continue;
                    if (_key.indexOf("@") != -1)
                    {
                        // Everything after the first @ is the type; a suffix other than double,
                        // int or date adds nothing for that key.
                        String _valueType = _key.substring(_key.indexOf("@") + 1, _key.length());
                        String _newKey = _key.substring(0, _key.indexOf("@"));

                        if (_valueType.equals("double"))
                        {
                            eventValues.put(_newKey, Double.parseDouble(_value));
                        } else if (_valueType.equals("int"))
                        {
                            eventValues.put(_newKey, Integer.parseInt(_value));
                        } else if (_valueType.equals("date"))
                        {
                            SimpleDateFormat pDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            try
                            {
                                // A date that fails to parse leaves its key out of the event.
                                Date pDate = pDateFormat.parse(_value);
                                eventValues.put(_newKey, pDate);
                            } catch (java.text.ParseException e)
                            {

                            }
                        }
                    } else
                    {
                        eventValues.put(_key, _value);
                    }
                }
                AppsFlyerLib.getInstance().trackEvent(dGameAppAndroidActivity.Instance.getApplicationContext(), _eventName, eventValues);
            }
        }
        else if(sdk.equals("TGA"))
        {
            // Parses values as in the AF branch, but into a JSONObject; eventName then chooses
            // which ThinkingAnalytics call receives them.
            String _eventName = this.GetMapString("eventName", ParmMap, true);
            if (_eventName.length() > 0)
            {
                try {
                    JSONObject eventValues = new JSONObject();
                    for (Map.Entry<String, String> entry : ParmMap.entrySet())
                    {
                        String _key = entry.getKey();
                        String _value = entry.getValue();
                        if (_key == null || _value == null || _key.length() <= 0) continue;
                        if (_key.indexOf("@") != -1) {
                            String _valueType = _key.substring(_key.indexOf("@") + 1, _key.length());
                            String _newKey = _key.substring(0, _key.indexOf("@"));

                            if (_valueType.equals("double")) {
                                eventValues.put(_newKey, Double.parseDouble(_value));
                            } else if (_valueType.equals("int")) {
                                eventValues.put(_newKey, Integer.parseInt(_value));
                            } else if (_valueType.equals("date"))
                            {
                                SimpleDateFormat pDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                try {
                                    Date pDate = pDateFormat.parse(_value);
                                    eventValues.put(_newKey, pDate);
                                } catch (java.text.ParseException e) {

                                }
                            }
                        } else {
                            eventValues.put(_key, _value);
                        }
                    }
                    // commonEvent registers the values as super properties. autoTrack ignores them
                    // and turns on app start and end tracking. user_set and user_setOnce set user
                    // properties, and any other name is tracked as an event.
                    if (_eventName.equals("commonEvent")) {
                        this.m_pTGA.setSuperProperties(eventValues);
                    } else if (_eventName.equals("autoTrack")) {
                        List<ThinkingAnalyticsSDK.AutoTrackEventType> autoTrackEventList = new ArrayList<>();
                        autoTrackEventList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_START);
                        autoTrackEventList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);
                        this.m_pTGA.enableAutoTrack(autoTrackEventList);
                    } else if (_eventName.equals("user_set")) {
                        this.m_pTGA.user_set(eventValues);
                    } else if (_eventName.equals("user_setOnce")) {
                        this.m_pTGA.user_setOnce(eventValues);
                    } else {
                        this.m_pTGA.track(_eventName, eventValues);
                    }
                }
                catch(JSONException e)
                {
                    // A JSONException, for example from putting a NaN double, drops the whole
                    // event after printing it.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Formats in the default locale with no grouping and up to 20 fraction digits; in an English
     * locale 1234567.25 becomes 1234567.25 rather than 1,234,567.25.
     */
    private static String formatDouble(double value)
    {
        NumberFormat pNumberFormat = NumberFormat.getInstance();
        pNumberFormat.setMaximumFractionDigits(20);
        pNumberFormat.setGroupingUsed(false);
        return pNumberFormat.format(value);
    }

    /**
     * Returns an empty string when str is absent, so callers can use equals and length with no
     * null check; with bRemove the pair is also deleted from ParmMap.
     */
    protected String GetMapString(String str,HashMap<String,String> ParmMap,boolean bRemove)
    {
        if(ParmMap.containsKey(str))
        {
            String value = ParmMap.get(str);
            if(bRemove)
            {
                ParmMap.remove(str);
            }
            return value;
        }
        return "";
    }
    /**
     * Splits on commas, then each segment on equals signs. A segment without a value is skipped,
     * text after a second equals sign is dropped and a repeated key keeps its last value, so
     * a=1,b,c=2=3,a=4 yields a=4 and c=2. Null input gives an empty map.
     */
    protected HashMap<String,String> SplitEquals(String parm)
    {
        HashMap<String,String> pMap=new HashMap<String,String>();
        if(parm==null) return pMap;
        String[] arrSplit = parm.split(",");
        for (int i = 0; i < arrSplit.length; i++)
        {
            String[] arrSplit_conv = arrSplit[i].split("=");
            if (arrSplit_conv.length < 2)
            {
                continue;
            }
            pMap.put(arrSplit_conv[0], arrSplit_conv[1]);
        }
        return pMap;
    }
}
