/*
 * Constants handed to the SDKs at start. AppTest confirms that APPS_FLYER_APP_ID, UMENG_APP_ID,
 * BUGLY_APPID and the GDT app id and channel reach their SDKs, while GDT_APP_KEY never shows in
 * the GDT log.
 */
package com.jaldaria.dgame.dGameAppAndroidCore;

/**
 * The ids and keys of the SDKs. No real ids are known: these are placeholders, non-empty so that
 * every SDK is set up.
 */
public final class myConfig
{
    public static final String WX_APP_ID="wx0000000000000000";
    public static final String TGA_APPID="tga-app-id";
    public static final String TGA_SERVER_URL="https://tga.invalid";
    public static final String APPS_FLYER_APP_ID="appsflyer-dev-key";
    public static final String UMENG_APP_ID="umeng-app-key";
    public static final String UMENG_CHANNEL="default";
    public static final String BUGLY_APPID="bugly-app-id";
    public static final String GDT_APP_ID="gdt-app-id";
    public static final String GDT_APP_KEY="gdt-app-key";
    public static final String GDT_CHANNEL_ID="gdt-channel";
}
