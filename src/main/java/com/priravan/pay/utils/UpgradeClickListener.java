/*
 * Positive button of the upgrade dialog: starts an UpgradeDownloadThread so the download runs off
 * the handler's thread.
 */
package com.priravan.pay.utils;

import android.content.DialogInterface;

class UpgradeClickListener implements DialogInterface.OnClickListener {
    final AnzhiPayments payments;

    UpgradeClickListener(AnzhiPayments anzhipayments) {
        super();
        payments = anzhipayments;
    }

    public void onClick(DialogInterface dialog, int which) {
        (new UpgradeDownloadThread(this)).start();
    }

}
