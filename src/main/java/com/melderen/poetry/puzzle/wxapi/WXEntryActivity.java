/*
 * Runs WeChat login through the WeChat Open SDK and reports the outcome to the game library.
 * regToWx creates and registers the shared API, Login asks WeChat for authorisation, and WeChat
 * answers by starting this activity. onCreate or onNewIntent passes the incoming intent to the
 * API, which calls onResp. onResp sends the auth code or a marker string under the key wxUserCode
 * and finishes the activity.
 */
package com.melderen.poetry.puzzle.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.jaldaria.dgame.dGameAppAndroidCore.dGameAppAndroidLib;
import com.jaldaria.dgame.dGameAppAndroidCore.myConfig;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler
{
    private static final String Tag ="wxApis";
    /**
     * Set by regToWx, which must run before Login; onCreate sets it when WeChat's callback starts
     * this activity in a fresh process.
     */
    private static IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(Tag,"WXEntryActivity onCreate");
        if (api == null) regToWx(this);
        api.handleIntent(getIntent(), this);
    }

    public static void regToWx(Activity activity)
    {
        Log.d(Tag,"regToWx");
        api=WXAPIFactory.createWXAPI(activity,myConfig.WX_APP_ID,false);
        api.registerApp(myConfig.WX_APP_ID);
    }

    /**
     * When WeChat is missing this reports #notinstall and sends no request; otherwise the result
     * arrives later through onResp, not as a return value.
     */
    public static void Login()
    {
        Log.d(Tag,"login");
        if (!api.isWXAppInstalled())
        {
            dGameAppAndroidLib.sendEvent(7,  0,  0,  0,  "wxUserCode",  "#notinstall");
            return;
        }

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "dgame_wechat_sdk";
        api.sendReq(req);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Log.e(Tag,"onNewIntent");
        // Keeps getIntent in step with the newest callback intent.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq)
    {
    }

    @Override
    public void onResp(BaseResp resp)
    {
        Log.d(Tag,"onResp " + resp.errStr);

        // Every branch reports under wxUserCode and then finishes, so the activity closes after
        // any response; failures are told apart by marker strings that begin with #.
        switch (resp.errCode)
        {
            case BaseResp.ErrCode.ERR_OK:
                // The cast holds because SendAuth is the only request this class sends.
                String authCode= ((SendAuth.Resp)resp).code;
                dGameAppAndroidLib.sendEvent(7, 0, 0, 0, "wxUserCode", authCode);
                Log.d(Tag, "auth code received");
                //至此已经获取到了authCode
                finish();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                dGameAppAndroidLib.sendEvent(7,  0,  0,  0,  "wxUserCode",  "#cancel");
                finish();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                dGameAppAndroidLib.sendEvent(7,  0,  0,  0,  "wxUserCode",  "#reject");
                finish();
                break;
            default:
                dGameAppAndroidLib.sendEvent(7,  0,  0,  0,  "wxUserCode",  "#error");
                //授权失败
                finish();
                break;
        }
    }
}
