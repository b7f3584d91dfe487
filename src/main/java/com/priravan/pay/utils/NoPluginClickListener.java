/*
 * Negative button of the install prompt: shows a toast that payment cannot be completed without
 * the plugin, and the payment screen is not opened.
 */
package com.priravan.pay.utils;

import android.content.DialogInterface;
import android.widget.Toast;

class NoPluginClickListener implements DialogInterface.OnClickListener {
    final MessageHandler handler;

    NoPluginClickListener(MessageHandler messagehandler) {
        super();
        handler = messagehandler;
    }

    public void onClick(DialogInterface dialog, int which) {
        Toast.makeText(
                handler.payments.context,
                "你没有安装星河安全支付插件，无法完成支付！",
                Toast.LENGTH_SHORT).show();
    }

}
