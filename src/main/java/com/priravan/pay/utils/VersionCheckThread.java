/*
 * Asks the server on a background thread whether the installed plugin is current, and posts a
 * handler message for each outcome.
 */
package com.priravan.pay.utils;

import java.io.InputStream;
import java.util.Properties;

class VersionCheckThread extends Thread {
    final AnzhiPayments payments;

    VersionCheckThread(AnzhiPayments anzhipayments) {
        super();
        payments = anzhipayments;
    }

    public void run() {
        try {
            Properties prop = new Properties();
            SdkLog.log("installapkVersion:" + payments.installedVersion);
            // The request body is requestTemplate filled with installedVersion, appKey and the
            // device XML; obj[1] holds the reply stream.
            Object[] obj = PayNetworkUtils.openPostStream(payments.context, "http://pay.example:8088/sdk/payment",
                    String.format(payments.requestTemplate, payments.installedVersion, payments.appKey,
                            DeviceInfo.getDeviceInfo(payments.context)));
            // Failures post message 9 unless the user has already cancelled, since the cancel
            // itself posted 9.
            if (obj == null && !payments.cancelled) {
                payments.handler.sendEmptyMessage(9);
                return;
            }
            InputStream is = (InputStream) obj[1];
            if (is == null && !payments.cancelled) {
                payments.handler.sendEmptyMessage(9);
                return;
            }
            SdkLog.log("prop.load(is):" + is.available());
            // The reply is read as key=value properties; only version and url are used below.
            prop.load(is);
            is.close();
            String name = prop.getProperty("name");
            // version must parse as a float, or the catch below posts message 9.
            payments.remoteVersion = Float.parseFloat(prop.getProperty("version"));
            payments.downloadUrl = prop.getProperty("url");
            String info = prop.getProperty("info");
            // Cancelled during the request: ends without posting anything.
            if (payments.cancelled) {
                return;
            }
            payments.handler.sendEmptyMessage(10);
            // Installed 0.0 (not found) gives a download prompt (type 1); installed 1.2 with
            // remote 1.5 gives an update prompt (type 0); equal or newer gives message 5, which
            // opens payment.
            if (payments.installedVersion == 0.0F) {
                payments.handler.sendMessage(payments.handler.obtainMessage(
                        4, 1, 0));
            } else if (payments.installedVersion < payments.remoteVersion) {
                payments.handler.sendMessage(payments.handler.obtainMessage(
                        4, 0, 0));
            } else {
                payments.handler.sendEmptyMessage(5);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (!payments.cancelled) {
                payments.handler.sendEmptyMessage(9);
            }
        }
    }

}
