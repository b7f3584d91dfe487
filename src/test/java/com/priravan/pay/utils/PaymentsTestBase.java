package com.priravan.pay.utils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's Activity, the device's part (an installed plugin) and waiting for the SDK's threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class PaymentsTestBase {
    /**
     * Action of the intent that opens the pay screen.
     */
    static final String PAY_ACTION = "com.priravan.pay.pay_action";
    Activity activity;

    @Before
    public void createActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The SDK compares this versionName with the server's version. With no call, nothing is
     * installed.
     */
    void installPlugin(String versionName) {
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "com.priravan.pay";
        plugin.versionName = versionName;
        shadowOf(activity.getPackageManager()).installPackage(plugin);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms give the ten seconds.
        for (int i = 0; i < 200; i++) {
            // Runs what the SDK's threads posted to the main thread before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        // Rechecks once more so a failure carries the message "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }
}
