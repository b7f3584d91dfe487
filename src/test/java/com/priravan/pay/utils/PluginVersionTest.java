/*
 * Drives the version check that pay runs when automatic upgrade stays on. A PayServerStub answers
 * the check through the http proxy system properties, and each test waits with await because the
 * check runs off the main thread. If the server's version is not newer than the installed
 * plugin's, the pay screen opens. A newer version brings a prompt, and accepting it downloads the
 * plugin into the cache and starts the package installer. An unreachable or silent server still
 * ends on the pay screen, and a missing plugin leads to an offer to install or download it.
 */
package com.priravan.pay.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.priravan.pay.stubs.PayServerStub;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Version check, update and install of the plugin, against the pay server stand-in. */
public class PluginVersionTest extends PaymentsTestBase {
    /**
     * Bytes of the bundled plugin asset; the server serves them, and the installer checks compare
     * against them.
     */
    private byte[] pluginFile;
    private PayServerStub server;
    /**
     * Filled inside the await condition, so the activity that ended the wait can still be checked
     * afterwards.
     */
    private Intent started;

    @Before
    public void readPluginFile() throws Exception {
        try (InputStream is = activity.getAssets().open("AnzhiPayments.apk")) {
            pluginFile = is.readAllBytes();
        }
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        // Clearing the proxy keeps a later test from being routed to this test's port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The SDK's own proxy setting (Proxy.getDefaultHost on a mobile network) leads it to this port. */
    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private void startServer(String version) throws Exception {
        server = new PayServerStub(version, pluginFile);
        proxyTo(server.getPort());
    }

    private void pay() {
        AnzhiPayments.getInstance(activity, "key", "secret").pay(7, 5, "sword");
    }

    private void awaitStarted(String action) throws InterruptedException {
        await(() -> (started = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(action, started.getAction());
    }

    private AlertDialog awaitPrompt() throws InterruptedException {
        // ProgressDialog is also an AlertDialog, so it is excluded in order to wait past the
        // progress shown during the check for the real prompt.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void assertInstallerStartedWith(byte[] bytes) throws Exception {
        awaitStarted(Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", started.getType());
        // The installer must point at temp.apk in the cache directory, and that file must hold
        // exactly the given bytes.
        File apk = new File(activity.getCacheDir(), "temp.apk");
        assertEquals(apk.getPath(), started.getData().getPath());
        assertArrayEquals(bytes, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void remoteNotNewerOpensPayScreen() throws Exception {
        installPlugin("1.0");
        startServer("1.0");
        pay();
        awaitStarted(PAY_ACTION);
        // ver carries the installed plugin's version, 1.0 here, and appkey carries the key passed
        // to getInstance.
        assertTrue(server.getRequest().startsWith("<?xml version='1.0' encoding='UTF-8'?><Req><H><ver>1.0</ver>"
                + "<appkey>key</appkey></H><device><deviceid>"));
        assertTrue(server.getRequest().endsWith("</mac></device></Req>"));
    }

    @Test
    public void newerVersionPromptsAndLaterOpensPayScreen() throws Exception {
        installPlugin("1.0");
        startServer("1.5");
        pay();
        // Version 1.5 is newer than the installed 1.0, so a prompt appears; declining it still
        // opens the pay screen, now with hasPromotUpgrade set.
        awaitPrompt().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        awaitStarted(PAY_ACTION);
        assertTrue(started.getBooleanExtra("hasPromotUpgrade", false));
    }

    @Test
    public void updateDownloadsPluginAndStartsInstaller() throws Exception {
        installPlugin("1.0");
        byte[] newPlugin = "a newer plugin package".getBytes();
        // The served bytes differ from the bundled asset, so the installer check proves that the
        // file was downloaded.
        server = new PayServerStub("2.0", newPlugin);
        proxyTo(server.getPort());
        pay();
        awaitPrompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertInstallerStartedWith(newPlugin);
    }

    @Test
    public void unreachableServerOpensPayScreen() throws Exception {
        installPlugin("1.0");
        // The port is freed when the socket closes, so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            proxyTo(closed.getLocalPort());
        }
        pay();
        awaitStarted(PAY_ACTION);
    }

    @Test
    public void cancelledVersionCheckOpensPayScreen() throws Exception {
        installPlugin("1.0");
        AnzhiPayments payments = AnzhiPayments.getInstance(activity, "key", "secret");
        // This socket stays open but never answers, so the check keeps waiting until the progress
        // dialog is cancelled.
        try (ServerSocket silent = new ServerSocket(0)) {
            proxyTo(silent.getLocalPort());
            payments.pay(7, 5, "sword");
            shadowOf(Looper.getMainLooper()).idle();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            progress.cancel();
            awaitStarted(PAY_ACTION);
        }
        // once the cancelled check has ended, the same payments' next check (on a later day) is answered again
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(VersionCheckThread.class::isInstance));
        // Clearing the preferences lets the next pay run a check again.
        payments.preferences.edit().clear().commit();
        startServer("1.5");
        payments.pay(7, 5, "sword");
        awaitPrompt();
    }

    @Test
    public void pluginThatCannotBeCopiedIsOfferedForDownload() throws Exception {
        // the copy to the cache fails, as it does when the app bundles no plugin
        assertTrue(new File(activity.getCacheDir(), "temp.apk").mkdirs());
        // No plugin is installed in this test, so the request reports version 0.0 and the prompt
        // offers a download.
        startServer("1.0");
        pay();
        awaitPrompt().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("你的手机没有安装星河安全支付服务，无法完成付款！", ShadowToast.getTextOfLatestToast());
        assertTrue(server.getRequest().contains("<ver>0.0</ver>"));
    }

    @Test
    public void bundledPluginIsOfferedForInstall() throws Exception {
        // No plugin is installed and no proxy is set. The prompt offers the bundled plugin:
        // declining shows a toast and starts nothing, and accepting later on the same prompt
        // installs the asset's bytes.
        pay();
        AlertDialog prompt = awaitPrompt();
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("你没有安装星河安全支付插件，无法完成支付！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertInstallerStartedWith(pluginFile);
    }
}
