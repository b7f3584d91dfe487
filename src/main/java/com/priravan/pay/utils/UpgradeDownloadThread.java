/*
 * Downloads payments.downloadUrl on a background thread; any exception, such as a malformed
 * address or read failure, posts message 9.
 */
package com.priravan.pay.utils;

class UpgradeDownloadThread extends Thread {
    final UpgradeClickListener listener;

    UpgradeDownloadThread(UpgradeClickListener upgradeclicklistener) {
        super();
        listener = upgradeclicklistener;
    }

    public void run() {
        try {
            AnzhiPayments.requestDownload(listener.payments, listener.payments.downloadUrl);
        } catch (Exception e) {
            listener.payments.handler
                    .sendEmptyMessage(9);
        }
    }

}
