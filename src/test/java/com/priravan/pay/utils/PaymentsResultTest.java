/*
 * Checks that result broadcasts from the plugin reach a registered PaymentsInterface in order:
 * begin, then success or fail, then end, with waiting arriving on its own. The callback appends
 * one string per event to results, so each test compares the whole sequence. PaymentPluginStub
 * answers the pay intent the SDK started and echoes its which and price.
 */
package com.priravan.pay.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.priravan.pay.stubs.PaymentPluginStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The plugin's result broadcasts reach the app's callback. */
public class PaymentsResultTest extends PaymentsTestBase {
    private final List<String> results = new ArrayList<>();
    private final PaymentsInterface callback = new PaymentsInterface() {
        public void onPaymentsBegin() {
            results.add("begin");
        }

        public void onPaymentsSuccess(int code, String orderId, float price) {
            // Only whether an order id arrived is kept, since PaymentPluginStub makes a random
            // one.
            results.add("success " + code + " " + (orderId != null) + " " + price);
        }

        public void onPaymentsFail(int code, String orderId, float price, String errorStr) {
            results.add("fail " + code + " " + price + " " + errorStr);
        }

        public void onPaymentsEnd() {
            results.add("end");
        }

        public void onPaymentsWaiting(int code, String orderId, float price, String msg) {
            results.add("waiting " + msg);
        }
    };

    private void broadcast(Intent intent) {
        // Uses the action the plugin's broadcasts carry; idling lets the receiver run before the
        // caller checks results.
        activity.sendBroadcast(intent.setAction("com.priravan.pay.receiver_action"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pays through the plugin stand-in, as the pay screen the SDK started answers. */
    private void payThrough(PaymentPluginStub plugin) {
        AnzhiPayments payments = AnzhiPayments.getInstance(activity, "key", "secret");
        payments.setAutoUpgrade(false);
        payments.registerPaymentsCallBack(callback);
        payments.pay(7, 3, "sword");
        shadowOf(Looper.getMainLooper()).idle();
        plugin.answer(activity, shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pluginResultsReachCallbackUntilEnd() {
        installPlugin("1.0");
        PaymentPluginStub plugin = new PaymentPluginStub();
        payThrough(plugin);
        // The int price 3 passed to pay comes back as the float 3.0.
        assertEquals(Arrays.asList("begin", "fail 7 3.0 unpaid: no payment was made", "end"), results);

        // A begin broadcast sent after end adds nothing, so delivery stops once a payment has
        // ended.
        broadcast(new Intent().putExtra("flag", 0));
        assertEquals(3, results.size());

        results.clear();
        plugin.setPaid(true);
        // A second payment with a fresh registration is delivered again, this time as paid.
        payThrough(plugin);
        assertEquals(Arrays.asList("begin", "success 7 true 3.0", "end"), results);
    }

    @Test
    public void waitingIsDeliveredUntilUnregistered() {
        // There is no pay call and no installed plugin here, so registering the callback alone is
        // enough for a waiting broadcast to arrive.
        AnzhiPayments payments = AnzhiPayments.getInstance(activity, "key", "secret");
        payments.registerPaymentsCallBack(callback);
        broadcast(new Intent().putExtra("flag", 4).putExtra("desc", "awaiting the bank"));
        assertEquals(Arrays.asList("waiting awaiting the bank"), results);

        payments.unregisterPaymentsCallBack();
        broadcast(new Intent().putExtra("flag", 0));
        assertEquals(1, results.size());
    }
}
