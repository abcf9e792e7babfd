/*
 * Tests read events back as type,arg,arg,arg,key=value lines.
 */
package com.jaldaria.dgame.dGameAppAndroidCore;

import android.util.Log;

/**
 * Stand-in for the game engine's bridge: the engine and its scripts are a host that isn't in this
 * repository. Each event the game would receive is written to the log (tag dGameAppAndroidLib).
 */
public class dGameAppAndroidLib
{
    public static void sendEvent(int nType, int nArg1, int nArg2, int nArg3, String strKey, String strValue)
    {
        Log.i("dGameAppAndroidLib", nType + "," + nArg1 + "," + nArg2 + "," + nArg3 + "," + strKey + "=" + strValue);
    }
}
