/*
 * Turns broadcasts from the payment screen into PaymentsInterface calls according to the int extra
 * "flag". A missing or unknown flag, read as -1, is ignored. Missing item, order or price extras
 * arrive as -1 or null.
 */
package com.priravan.pay.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PaymentsReceiver extends BroadcastReceiver {
    final AnzhiPayments payments;

    PaymentsReceiver(AnzhiPayments anzhipayments) {
        super();
        payments = anzhipayments;
    }

    /**
     * payments.callback is set before registration, so every delivered event has a target.
     */
    public void onReceive(Context context, Intent intent) {
        int flag = intent.getIntExtra("flag", -1);
        switch (flag) {
        case 0: // 开始
            payments.callback.onPaymentsBegin();
            break;
        case 1: // 成功
            int which = intent.getIntExtra("which", -1);
            String orderId = intent.getStringExtra("orderId");
            float price = intent.getFloatExtra("price", -1);
            payments.callback.onPaymentsSuccess(which, orderId, price);
            break;
        case 2: // 失败
            int which1 = intent.getIntExtra("which", -1);
            String orderId1 = intent.getStringExtra("orderId");
            float price1 = intent.getFloatExtra("price", -1);
            String desc = intent.getStringExtra("desc");
            payments.callback.onPaymentsFail(which1, orderId1, price1, desc);
            break;
        case 3: // 结束
            payments.callback.onPaymentsEnd();
            // The end event also unregisters this receiver, so later broadcasts reach no callback
            // until registerPaymentsCallBack is called again.
            payments.unregisterPaymentsCallBack();
            break;
        case 4: // 等待
            int which2 = intent.getIntExtra("which", -1);
            String orderId2 = intent.getStringExtra("orderId");
            float price2 = intent.getFloatExtra("price", -1);
            String desc2 = intent.getStringExtra("desc");
            payments.callback.onPaymentsWaiting(which2, orderId2, price2, desc2);
            break;
        default:
            break;
        }
    }

}
