/*
 * Gathers telephony, Wi-Fi, display and build values into one XML fragment through getDeviceInfo,
 * which VersionCheckThread sends as the request body. Each getter falls back to a fixed value when
 * a service or value is missing, but the fallbacks differ: an empty string for phone number and
 * Wi-Fi IP, the text "null" for screen size and MAC, and fifteen zeros for the subscriber ID.
 */
package com.priravan.pay.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;

/**
 * @description 获取设备信息类
 */
public class DeviceInfo {

    private DeviceInfo() {}

    /**
     * 获取手机号码，如果手机号码为空则返回空串
     * 
     * @param context
     *            上下文
     */
    public static String getPhoneNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service the phone number is an empty string.
        if ("null".equals(tm) || tm == null) {
            return "";
        } else {
            String number = tm.getLine1Number(); // 获取本机号码
            if (TextUtils.isEmpty(number)) {
                number = "";
            }
            return number;
        }
    }

    /**
     * 获取Deviceid
     * 
     * @param context
     *            上下文
     */
    public static String getDeviceId(Context context) {
        String deviceid = "";
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // A null device ID from the manager passes through and is formatted as the text null.
            deviceid = tm.getDeviceId(); // 获取本机Deviceid
        }
        return deviceid;
    }

    /**
     * 获取Wifi状态下的ip
     * 
     * @param context
     *            上下文
     */
    public static String getWifiIp(Context context) {
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi not enabled gives an empty string, as does a missing connection info.
        if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            return "";
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return "";
        }
        int i = wifiInfo.getIpAddress();

        return formatIp(i);
    }

    /**
     * 将得到的int类型的IP转换为String类型
     * 
     * @param i
     */
    private static String formatIp(int i) {
        return (new StringBuilder()).append(i & 0xff).append(".")
                .append(i >> 8 & 0xff).append(".").append(i >> 16 & 0xff)
                .append(".").append(i >> 24 & 0xff).toString();
    }

    /**
     * 获取OS版本
     */
    public static String getOsVersion() {

        return Build.VERSION.RELEASE;
    }

    public static String getModel() {

        return Build.MODEL;
    }

    /**
     * 获取分辨率
     * 
     * @param context
     */
    @SuppressWarnings("deprecation")
    public static String getScreenSize(Context context) {
        // Result looks like 720X1280, width first.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if ("null".equals(wm) || wm == null) {
            // Returns the text "null", unlike the empty strings used by other getters.
            return "null";
        }
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        return new StringBuilder().append(width).append("X").append(height).toString();
    }

    /**
     * 获取用户IMSI
     * 
     * @param context
     */
    public static String getSubscriberId(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service, the result is fifteen zeros.
        if ("null".equals(tm) || tm == null) {
            return "000000000000000";
        } else {
            StringBuffer sb = new StringBuffer();
            try {
                String subscriberId = tm.getSubscriberId();
                sb.append(subscriberId == null ? "" : subscriberId);
                // Short IDs are right-padded with zeros to at least fifteen characters, so "12345"
                // becomes "123450000000000".
                while (sb.length() < 15) {
                    sb.append("0");
                }
            } catch (Exception e) {
                // The query throws before anything is appended, so the result is exactly fifteen
                // zeros.
                sb.append("000000000000000");
            }
            return sb.toString();
        }
    }
    /**
     * 获取Mac地址
     * 
     * @param context
     */
    public static String getMacAddress(Context context) {
        // The text "null" is returned when the service or connection info is missing or any
        // Throwable occurs.
        String mac = "null";
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if ("null".equals(wifi) || wifi == null) {
                return mac;
            }
            WifiInfo info = wifi.getConnectionInfo();
            if ("null".equals(info) || info == null) {
                return mac;
            }
            mac = info.getMacAddress();
        } catch (Throwable e) {

        }

        return mac;
    }

    /**
     * Eight placeholders whose order must match the arguments in getDeviceInfo.
     */
    private static String deviceTemplate = "<device>"
            + "<deviceid>%s</deviceid>"
            + "<ip>%s</ip>"
            + "<os_ver>%s</os_ver>" 
            + "<tel>%s</tel>"
            + "<device_type>%s</device_type>"
            + "<screen>%s</screen>"
            + "<IMSI>%s</IMSI>" 
            + "<mac>%s</mac>" + "</device>";

    /**
     * 按模板拼接设备信息
     * 
     * @param context
     */
    public static String getDeviceInfo(Context context) {
        return String.format(deviceTemplate, getDeviceId(context),
                getWifiIp(context), getOsVersion(), getPhoneNumber(context),
                getModel(), getScreenSize(context),
                getSubscriberId(context), getMacAddress(context));
    }
}
