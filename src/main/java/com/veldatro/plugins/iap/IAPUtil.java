/*
 * Writes in-app purchase log lines through RGPluginsLog under the RG_IAP tag.
 */
package com.veldatro.plugins.iap;

import com.veldatro.plugins.utilities.RGPluginsLog;

public final class IAPUtil {

    public static void printLog(String msg) {
        RGPluginsLog.d("RG_IAP: ", msg);
    }
}
