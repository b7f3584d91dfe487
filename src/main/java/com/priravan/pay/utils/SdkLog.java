/*
 * Writes messages to the error log under tag SDK, but only when enabled is true, and it starts
 * false.
 */
package com.priravan.pay.utils;

import android.util.Log;

/** 
 * @description 打印日志管理类
 *   
 */
public class SdkLog {
    /**
     * 是否开启调试信息打印
     */
    private static boolean enabled = false;

    /**
     * 打印日志
     * 
     * @param msg
     */
    public static void log(String msg) {

        if (enabled)
            Log.e("SDK", msg);

    }

}
