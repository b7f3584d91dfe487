/*
 * When the version-check dialog is cancelled, posts message 9 and sets cancelled so
 * VersionCheckThread posts no late result.
 */
package com.priravan.pay.utils;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {
    final AnzhiPayments payments;

    DialogCancelListener(AnzhiPayments anzhipayments) {
        super();
        payments = anzhipayments;
    }

    public void onCancel(DialogInterface dialog) {
        payments.handler.sendEmptyMessage(9);
        payments.cancelled = true;
    }

}
