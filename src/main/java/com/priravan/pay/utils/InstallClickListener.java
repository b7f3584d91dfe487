/*
 * Positive button of the install prompt: passes the payments context to
 * PayNetworkUtils.installApk.
 */
package com.priravan.pay.utils;

import android.content.DialogInterface;

class InstallClickListener implements DialogInterface.OnClickListener {
    final MessageHandler handler;

    InstallClickListener(MessageHandler messagehandler) {
        super();
        handler = messagehandler;
    }

    public void onClick(DialogInterface dialog, int which) {
        PayNetworkUtils.installApk(handler.payments.context);
    }

}
