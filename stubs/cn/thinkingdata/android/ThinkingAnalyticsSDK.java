/*
 * track merges the super properties under the event's own properties and turns Date values into
 * text; user_set and user_setOnce log only their own properties. ta_app_start and ta_app_end come
 * from counting started activities, and are sent only for the types passed to enableAutoTrack.
 */
package cn.thinkingdata.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the ThinkingData SDK, which no registry serves here: its client side without a
 * network. The distinct id is kept across launches until identify sets another; each record the SDK
 * would send to the server is written to the log (tag ThinkingAnalytics) as one JSON line.
 */
public class ThinkingAnalyticsSDK implements Application.ActivityLifecycleCallbacks
{
    public enum AutoTrackEventType { APP_START, APP_END }

    private static final String TAG="ThinkingAnalytics";
    // The server takes dates in this form.
    private static final String DATE_FORMAT="yyyy-MM-dd HH:mm:ss.SSS";
    private static final Map<String, ThinkingAnalyticsSDK> s_pInstances=new HashMap<>();

    private final TDConfig m_pConfig;
    private final SharedPreferences m_pPrefs;
    private final JSONObject m_pSuperProperties=new JSONObject();
    private List<AutoTrackEventType> m_pAutoTrack=null;
    private String m_strDistinctId;
    private int m_nStarted=0;

    public static synchronized ThinkingAnalyticsSDK sharedInstance(TDConfig config)
    {
        // One instance per app id within the application that asked for it.
        ThinkingAnalyticsSDK pSDK=s_pInstances.get(config.mAppId);
        if(pSDK==null || pSDK.m_pConfig.mContext!=config.mContext)
        {
            pSDK=new ThinkingAnalyticsSDK(config);
            s_pInstances.put(config.mAppId, pSDK);
        }
        return pSDK;
    }

    private ThinkingAnalyticsSDK(TDConfig config)
    {
        this.m_pConfig=config;
        this.m_pPrefs=config.mContext.getSharedPreferences("thinkingdata_"+config.mAppId, Context.MODE_PRIVATE);
        this.m_strDistinctId=this.m_pPrefs.getString("distinct_id", null);
        if(this.m_strDistinctId==null)
        {
            this.identify(UUID.randomUUID().toString());
        }
        ((Application)config.mContext).registerActivityLifecycleCallbacks(this);
    }

    public void identify(String distinctId)
    {
        this.m_strDistinctId=distinctId;
        this.m_pPrefs.edit().putString("distinct_id", distinctId).apply();
    }

    public String getDistinctId()
    {
        return this.m_strDistinctId;
    }

    public void setSuperProperties(JSONObject properties)
    {
        this.copy(properties, this.m_pSuperProperties);
    }

    public void enableAutoTrack(List<AutoTrackEventType> eventTypeList)
    {
        this.m_pAutoTrack=eventTypeList;
    }

    public void track(String eventName, JSONObject properties)
    {
        this.send("track", eventName, this.m_pSuperProperties, properties);
    }

    public void user_set(JSONObject properties)
    {
        this.send("user_set", null, properties);
    }

    public void user_setOnce(JSONObject properties)
    {
        this.send("user_setOnce", null, properties);
    }

    private void copy(JSONObject from, JSONObject to)
    {
        try
        {
            for(Iterator<String> it=from.keys(); it.hasNext();)
            {
                String key=it.next();
                Object value=from.get(key);
                to.put(key, value instanceof Date ? new SimpleDateFormat(DATE_FORMAT).format((Date)value) : value);
            }
        }
        catch(JSONException e)
        {
            Log.e(TAG, "bad property", e);
        }
    }

    /** Sends one record whose properties are those of each source in turn, later ones winning. */
    private void send(String type, String eventName, JSONObject... sources)
    {
        try
        {
            JSONObject pRecord=new JSONObject();
            pRecord.put("#type", type);
            pRecord.put("#app_id", this.m_pConfig.mAppId);
            pRecord.put("#distinct_id", this.m_strDistinctId);
            pRecord.put("#time", new SimpleDateFormat(DATE_FORMAT).format(new Date()));
            pRecord.putOpt("#event_name", eventName);
            JSONObject pProperties=new JSONObject();
            for(JSONObject source : sources) this.copy(source, pProperties);
            pRecord.put("properties", pProperties);
            Log.i(TAG, pRecord.toString());
        }
        catch(JSONException e)
        {
            Log.e(TAG, "bad record", e);
        }
    }

    private void autoTrack(AutoTrackEventType type, String eventName)
    {
        if(this.m_pAutoTrack!=null && this.m_pAutoTrack.contains(type))
        {
            this.track(eventName, new JSONObject());
        }
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        if(this.m_nStarted++==0) this.autoTrack(AutoTrackEventType.APP_START, "ta_app_start");
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        if(--this.m_nStarted==0) this.autoTrack(AutoTrackEventType.APP_END, "ta_app_end");
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
