/*
 * Negative button of the upgrade dialog, chosen by updateType: 0 (installed but older) opens
 * payment with the current version; any other value shows a toast that payment cannot proceed.
 */
package com.priravan.pay.utils;

import android.content.DialogInterface;
import android.widget.Toast;

class UpdateDialogClickListener implements DialogInterface.OnClickListener {
    final AnzhiPayments payments;
    private final int updateType;

    UpdateDialogClickListener(AnzhiPayments anzhipayments, int updateType) {
        super();
        payments = anzhipayments;
        this.updateType = updateType;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (updateType == 0) {
            payments.openActivity();
        } else {
            Toast.makeText(payments.context,
                    "你的手机没有安装星河安全支付服务，无法完成付款！",
                    Toast.LENGTH_SHORT).show();
        }
    }

}
