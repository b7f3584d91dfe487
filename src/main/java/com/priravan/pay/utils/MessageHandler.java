/*
 * Runs each step of the payment flow on the handler's thread, chosen by msg.what. Messages arrive
 * from AnzhiPayments itself, its background threads and dialog listeners. Every case that touches
 * payments.progressDialog checks it for null first; most cases close it and set it to null so the
 * next download message builds a new one. The flow ends in openActivity, an install or upgrade
 * prompt, or just a toast or log line.
 */
package com.priravan.pay.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

class MessageHandler extends Handler {
    final AnzhiPayments payments;

    MessageHandler(AnzhiPayments anzhipayments) {
        super();
        payments = anzhipayments;
    }

    public void handleMessage(Message msg) {
        switch (msg.what) {
        // Posted by startPay; when offline, only a toast is shown.
        case AnzhiPayments.MSG_PAY: // 开始支付
            if (PayNetworkUtils.isNetworkAvailable(payments.context)) {
                // When the package is missing, ensurePluginInstalled has already started the copy,
                // and the later break ends this message.
                if (payments.ensurePluginInstalled()) {
                    // The version check runs only when autoUpgrade is set and storeCurrentDate
                    // returns true; otherwise payment opens straight away.
                    if (payments.autoUpgrade && PayNetworkUtils.storeCurrentDate(payments.preferences)) {
                        payments.checkVersionIfOnline();
                    } else {
                        payments.openActivity();
                    }
                    break;
                }
            } else {
                Toast.makeText(payments.context, "没有可用的网络，无法完成支付！",
                        Toast.LENGTH_SHORT).show();
            }
            break;

        // Posted by copyLocalPluginToCache after the bundled APK is in the cache.
        case 0: // 内置插件已复制到缓存
            if (payments.progressDialog != null
                    && payments.progressDialog.isShowing()) {
                payments.progressDialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(payments.context);
            builder.setMessage("为保证您的交易安全，需要您安装星河支付服务，才能进行付款。点击确定，立即安装。");
            builder.setPositiveButton("确定", new InstallClickListener(this));
            builder.setNegativeButton("返回", new NoPluginClickListener(this));
            builder.show();
            break;

        case AnzhiPayments.MSG_CHECK_VERSION: // 检查版本
            payments.checkVersion();
            break;

        // arg1 is the updateType from VersionCheckThread: 1 when no version is installed, 0 when
        // the installed one is older.
        case 4: // 提示更新或下载
            if (payments.progressDialog != null
                    && payments.progressDialog.isShowing()) {
                payments.progressDialog.cancel();
                // Cleared so that a later message 1 creates a fresh horizontal download dialog.
                payments.progressDialog = null;
            }
            AnzhiPayments.requestUpgradeDialog(payments, msg.arg1);
            break;

        // Posted on dialog cancel, check failure or download exception; payment still opens if any
        // version of the plugin is installed.
        case 9: // 版本检查取消或失败
            if (payments.progressDialog != null
                    && payments.progressDialog.isShowing()) {
                payments.progressDialog.cancel();
                payments.progressDialog = null;
            }
            if (payments.isPluginInstalled()) {
                payments.openActivity();
            }
            break;

        case 5: // 已是最新版本
            payments.openActivity();
            break;

        // arg1 is the byte count of one chunk, added to the running progress.
        case 2: // 下载进度
            if (payments.progressDialog != null) {
                if (payments.progressDialog.isShowing()) {
                    payments.progressDialog.setProgress(payments.progressDialog
                            .getProgress() + msg.arg1);
                }
            }
            break;

        case 3: // 下载完成
            if (payments.progressDialog != null
                    && payments.progressDialog.isShowing()) {
                payments.progressDialog.cancel();
                payments.progressDialog = null;
            }
            PayNetworkUtils.installApk(payments.context);
            break;

        // The first message 1 creates the dialog; the next one, carrying the content length in
        // arg1, sets its maximum.
        case 1: // 打开下载进度框，arg1 为文件大小
            if (payments.progressDialog == null) {
                payments.progressDialog = new ProgressDialog(payments.context);
                payments.progressDialog.setTitle("提示");
                payments.progressDialog.setMessage("正在连接网络，请稍等...");
                payments.progressDialog
                        .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                payments.progressDialog.setCancelable(false);
                payments.progressDialog.show();
            } else if (payments.progressDialog != null
                    && payments.progressDialog.isShowing()) {
                payments.progressDialog.setMessage("正在快速下载中，请稍等...");
                payments.progressDialog.setMax(msg.arg1);
            }
            break;

        // Posted by VersionCheckThread before its result so the check spinner is gone before a
        // dialog or payment screen appears.
        case 10: // 关闭进度框
            if (payments.progressDialog != null
                    && payments.progressDialog.isShowing()) {
                payments.progressDialog.dismiss();
                payments.progressDialog = null;
            }
            break;

        // Handled exactly like message 4.
        case 8:
            if (payments.progressDialog != null
                    && payments.progressDialog.isShowing()) {
                payments.progressDialog.cancel();
                payments.progressDialog = null;
            }
            AnzhiPayments.requestUpgradeDialog(payments, msg.arg1);
            break;

        // Posted by downloadApk when no stream is available; it only logs, so the payment does not
        // go on.
        case 14: // 下载连接失败
            if (payments.progressDialog != null
                    && payments.progressDialog.isShowing()) {
                payments.progressDialog.cancel();
                payments.progressDialog = null;
            }
            Log.i("SDK", "连接服务器失败！");
            break;

        default:
            break;
        }
    }

}
