/*
 * Stand-in for the payment plugin app (package com.priravan.pay), a billing service that can't be
 * had here. Given the pay intent the SDK started, it broadcasts the plugin's answer: begin, the
 * result, end. It answers unpaid; only a test's own call to setPaid(true) makes it pay.
 */
package com.priravan.pay.stubs;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PaymentPluginStub {
    private boolean paid = false;

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void answer(Context context, Intent payIntent) {
        context.sendBroadcast(result(0));
        Intent result = result(paid ? 1 : 2)
                .putExtra("which", payIntent.getIntExtra("which", -1))
                .putExtra("price", payIntent.getFloatExtra("price", -1));
        if (paid) {
            result.putExtra("orderId", UUID.randomUUID().toString());
        } else {
            result.putExtra("desc", "unpaid: no payment was made");
        }
        context.sendBroadcast(result);
        context.sendBroadcast(result(3));
    }

    private static Intent result(int flag) {
        return new Intent("com.priravan.pay.receiver_action").putExtra("flag", flag);
    }
}
