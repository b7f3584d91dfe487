/*
 * Checks what AnzhiPayments.pay does before any payment runs. A valid order opens the pay screen
 * with an intent carrying the keys, the order fields and the merged extras, while each invalid
 * order shows one toast and starts nothing. Every case installs the plugin at version 1.0 and
 * switches automatic upgrade off, then idles the main looper so queued work runs before the
 * assertions.
 */
package com.priravan.pay.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AnzhiPaymentsTest extends PaymentsTestBase {

    @Test
    public void payStartsPayScreenWithOrderAndExtras() {
        installPlugin("1.0");
        // The spaces around the app key are expected to be gone by the time it reaches the app_key
        // extra.
        AnzhiPayments payments = AnzhiPayments.getInstance(activity, " key ", "secret");
        payments.setAutoUpgrade(false);
        Bundle bundle = new Bundle();
        bundle.putString("channel", "store");
        payments.setBundle(bundle);
        // A Bundle and then an Intent both set extras, and the later call is expected to add to
        // the earlier one, so both channel and level reach the pay intent.
        payments.setBundle(new Intent().putExtra("level", 3));

        payments.pay(7, 2.5f, "sword", "order-info");
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PAY_ACTION, intent.getAction());
        assertEquals("key", intent.getStringExtra("app_key"));
        assertEquals("secret", intent.getStringExtra("app_secret"));
        assertEquals(7, intent.getIntExtra("which", -1));
        assertEquals(2.5f, intent.getFloatExtra("price", -1), 0);
        assertEquals("sword", intent.getStringExtra("desc"));
        assertTrue(intent.getBooleanExtra("isCallBack", false));
        assertEquals("order-info", intent.getStringExtra("callBackInfo"));
        assertEquals("com.priravan.pay.utils", intent.getStringExtra("pkgname"));
        // Expected false because automatic upgrade is off and no upgrade prompt was shown.
        assertFalse(intent.getBooleanExtra("hasPromotUpgrade", true));
        assertEquals("store", intent.getStringExtra("channel"));
        assertEquals(3, intent.getIntExtra("level", -1));
    }

    @Test
    public void invalidOrdersToastAndOpenNoPayScreen() {
        installPlugin("1.0");
        // Prices 0 and 10001 sit just outside the accepted range; each case breaks only one rule,
        // so the toast names that rule.
        assertRefused("key", "secret", 0, "sword", "支付金额必须大于0");
        assertRefused("key", "secret", 10001, "sword", "支付金额不能大于10000");
        assertRefused("key", "secret", 5, "", "支付信息错误");
        assertRefused("key", "", 5, "sword", "appKey or appSecret is null");

        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertRefused("key", "secret", 5, "sword", "没有可用的网络，无法完成支付！");

        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .requestedPermissions = new String[] {"android.permission.INTERNET"};
        // The active network is still null here, so getting the permission toast shows that the
        // permission check runs before the network check.
        assertRefused("key", "secret", 5, "sword", "Permission Denial:android.permission.ACCESS_NETWORK_STATE! ");
    }

    private void assertRefused(String appKey, String appSecret, int price, String desc, String toast) {
        // Cleared so that the latest toast can only come from this call.
        ShadowToast.reset();
        AnzhiPayments payments = AnzhiPayments.getInstance(activity, appKey, appSecret);
        payments.setAutoUpgrade(false);
        payments.pay(1, price, desc);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
