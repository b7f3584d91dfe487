/*
 * Drives an in-app purchase through a separately installed payment app. pay stores the item fields
 * and posts MSG_PAY to a MessageHandler, which checks the network and makes sure the payment
 * package is installed; if it is missing, a bundled APK is copied to the cache and the user is
 * asked to install it. The handler then either runs a version check or goes straight to
 * openActivity, which starts the payment screen through an intent action. The background threads
 * for the version check, plugin copy and download post numbered messages back to the handler
 * rather than touching dialogs, and they share this object's package-private fields such as
 * progressDialog, cancelled, installedVersion and downloadUrl. Call registerPaymentsCallBack
 * before paying to receive results, and unregisterPaymentsCallBack when they are no longer needed.
 */
package com.priravan.pay.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * 应用层使用方式: 
 * 调用AnzhiPayments.getInstance(this,String
 * appKey,String appSecret)返回一个AnzhiPayments, 持有AnzhiPayments的引用
 * 不需要回调时调用AnzhiPayments.unregisterPaymentsCallBack();
 * 
 * 
 * 在需要付款的时候根据需要调用pay方法中的一个，所需参数如下 which 道具的唯一标识 price 道具的价格 desc
 * 道具的描述信息
 */
public class AnzhiPayments {
	/**
	 * Single live instance; getInstance tears down the previous one before replacing it.
	 */
	private static AnzhiPayments instance = null;
	/**
	 * Message codes handled by MessageHandler: 0x07 is 7 and 0x0b is 11, so they stay clear of the
	 * literal codes 0 to 5, 8, 9, 10 and 14 used elsewhere.
	 */
	static final int MSG_PAY = 0x07;
	static final int MSG_CHECK_VERSION = 0x0b;
	private BroadcastReceiver receiver = null;
	private String appSecret;
	/**
	 * Read by the MSG_PAY branch: when false, the version check is skipped and payment opens
	 * directly.
	 */
	boolean autoUpgrade = true;
	Context context;
	String appKey;
	ProgressDialog progressDialog;
	/**
	 * Handler() binds to the Looper of the constructing thread, so this object must be created on
	 * a thread with a Looper, normally the main thread; worker threads post here so dialogs are
	 * shown on that thread.
	 */
	Handler handler = new MessageHandler(this);
	PaymentsInterface callback;
	/**
	 * Set by isPluginInstalled from the installed package's versionName; stays 0.0 if the package
	 * was never found, which VersionCheckThread treats as not installed.
	 */
	float installedVersion;
	/**
	 * Filled by VersionCheckThread from the server reply; downloadUrl is later read by
	 * UpgradeDownloadThread.
	 */
	float remoteVersion;
	String downloadUrl;
	SharedPreferences preferences;
	/**
	 * Placeholders in order: installed version, app key, and the device XML built by
	 * DeviceInfo.getDeviceInfo.
	 */
	protected String requestTemplate = "<?xml version='1.0' encoding='UTF-8'?><Req><H><ver>%s</ver><appkey>%s</appkey></H>%s</Req>";// 联网请求模板
	/**
	 * 以下参数在startPay时传入
	 */
	private float price;
	/**
	 * Written by startPay and read later by openActivity, which may run after several handler
	 * messages.
	 */
	private String desc;
	private int which;

	/**
	 * True only when pay received a non-empty callBackInfo.
	 */
	private boolean isCallBack;
	private String callBackInfo;
	/**
	 * Copied into the payment intent by openActivity; setBundle replaces it.
	 */
	private Bundle extras = new Bundle();
	/**
	 * Becomes true once an upgrade or download dialog has been shown and is passed on as
	 * hasPromotUpgrade.
	 */
	private boolean promotUpgrade = false;
	/**
	 * openActivity writes hasPromotUpgrade into this object, so an intent given through
	 * setBundle(Intent) is itself modified.
	 */
	private Intent intentExtras = new Intent();

	/**
	 * Set by DialogCancelListener and reset by checkVersion; VersionCheckThread checks it so it
	 * posts no result after the user cancels.
	 */
	boolean cancelled = false;

	public AnzhiPayments(Context context, String appKey, String appSecret) {
		this.context = context;
		this.appKey = appKey;
		this.appSecret = appSecret;
		// Default preferences passed to PayNetworkUtils.storeCurrentDate when MSG_PAY decides
		// whether to run a version check.
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * 获得支付管理器实例
	 * 
	 * @param context
	 * @return 返回支付管理器
	 */
	public static AnzhiPayments getInstance(Context context, String appKey,
			String appSecret) {
		// Unregisters the old receiver and closes its dialog so the discarded instance stops
		// delivering callbacks.
		if (instance != null) {
			instance.unregisterPaymentsCallBack();
			instance = null;
		}

		instance = new AnzhiPayments(context, appKey, appSecret);
		return instance;
	}

	/**
	 * 支付方法 自动启动支付中心界面
	 * 
	 * @param which
	 *            道具的唯一标识
	 * @param price
	 *            道具的价格
	 * @param desc
	 *            道具的描述信息
	 * @param callBackInfo
	 *            回调信息，为空时不回调
	 */
	public void pay(int which, float price, String desc, String callBackInfo) {
		// Null or empty callBackInfo means no callback flag and a null callBackInfo extra.
		if (TextUtils.isEmpty(callBackInfo)) {
			startPay(which, price, desc, false, null);
		} else {
			startPay(which, price, desc, true, callBackInfo);
		}
	}

	/**
	 * 收费方法 自动启动支付中心界面
	 * 
	 * @param which
	 *            道具的唯一标识
	 * @param price
	 *            道具的价格
	 * @param desc
	 *            道具的描述信息
	 */

	public void pay(int which, int price, String desc) {
		// The int price widens to float; this overload never requests a callback.
		startPay(which, price, desc, false, null);
	}

	/**
	 * 启动支付流程
	 * 
	 * @param which
	 * @param price
	 * @param desc
	 * @param isCallBack
	 * @param callBackInfo
	 */
	private void startPay(int which, float price, String desc,
			boolean isCallBack, String callBackInfo) {
		// If either check fails, nothing is stored and no message is posted, so the earlier item
		// fields stay unchanged.
		if (!PayNetworkUtils.isValidPayment(context, price, desc)) {
			return;
		}
		if (!PayNetworkUtils.hasRequiredPermissions(context)) {
			return;
		}
		// Fields are stored before MSG_PAY is posted because openActivity reads them only after
		// the handler has run.
		this.which = which;
		this.price = price;
		this.desc = desc;
		this.isCallBack = isCallBack;
		this.callBackInfo = callBackInfo;

		handler.sendEmptyMessage(MSG_PAY);
	}

	/**
	 * 弹出支付中心界面
	 */
	public void openActivity() {
		// Empty key or secret shows a toast and opens nothing; after that check, trim below cannot
		// meet null.
		if (checkAppKey()) {
			Intent intent = new Intent("com.priravan.pay.pay_action");
			intent.putExtra("app_key", appKey.trim());
			intent.putExtra("app_secret", appSecret.trim());
			intent.putExtra("which", which);
			intent.putExtra("price", price);
			intent.putExtra("desc", desc);
			intent.putExtra("isCallBack", isCallBack);
			intent.putExtra("callBackInfo", callBackInfo);
			intent.putExtra("gamename", PayNetworkUtils.getAppName(context));
			intent.putExtra("pkgname",
					PayNetworkUtils.getAppPackageName(context));

			intentExtras.putExtra("hasPromotUpgrade",
					promotUpgrade);
			// Bundle extras go in first and intentExtras last, so a key present in both takes the
			// intentExtras value, and either can overwrite the fixed keys above.
			intent.putExtras(extras);
			intent.putExtras(intentExtras);
			context.startActivity(intent);
		}
	}

	/**
	 * 检测密钥信息是否符合要求
	 */
	private boolean checkAppKey() {
		if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
			Log.e("erroe", "appKey or appSecret is null");
			Toast.makeText(context, "appKey or appSecret is null",
					Toast.LENGTH_SHORT).show();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 检测版本
	 */
	final void checkVersionIfOnline() {
		// When offline, only a toast is shown and the payment flow stops.
		if (PayNetworkUtils.isNetworkAvailable(context)) {
			checkVersion();
		} else {
			Toast.makeText(context, "没有可用的网络，无法完成支付！",
					Toast.LENGTH_SHORT).show();
		}
	}

	final void checkVersion() {
		// Closes any earlier dialog so only one progress dialog is referenced by progressDialog.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(true);
		// Cancelling sets cancelled and posts message 9, which still opens payment if the plugin
		// is installed.
		progressDialog.setOnCancelListener(new DialogCancelListener(this));
		progressDialog.setMessage("正在检查版本...");
		progressDialog.show();
		// Reset before the thread starts so an earlier cancel does not suppress this check's
		// result.
		cancelled = false;
		(new VersionCheckThread(this)).start();
	}

	// updateType 为 0 表示更新已安装的服务，否则表示需要下载安装
	private void showUpgradeDialog(int updateType) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(updateType == 0 ? "更新提示" : "下载提示");
		// Not cancelable, so the user must choose a button; positive starts the download and
		// negative goes to UpdateDialogClickListener with the same updateType.
		dialog.setCancelable(false);
		dialog.setMessage(updateType == 0 ? "发现新版本，是否更新？"
				: "为保证您的交易安全，需要您安装星河支付服务，才能进行付款。点击确定，立即下载。");
		dialog.setPositiveButton(
				updateType == 0 ? "立即更新" : "确定",
				new UpgradeClickListener(this));
		dialog.setNegativeButton(
				updateType == 0 ? "暂不更新" : "取消",
				new UpdateDialogClickListener(this, updateType));
		AlertDialog upgradeDialog = dialog.create();
		upgradeDialog.show();

		promotUpgrade = true;
		
	}


	/**
	 * 设置支付回调类
	 * 
	 * @param callback
	 */
	public void registerPaymentsCallBack(PaymentsInterface callback) {
		// Clears any previous receiver first, so the branch below always registers a fresh one;
		// this also cancels any showing progress dialog.
		unregisterPaymentsCallBack();
		if (receiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.priravan.pay.receiver_action");
			receiver = new PaymentsReceiver(this);

			// Callback is assigned before registration so the first broadcast already finds it.
			this.callback = callback;
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * 注销支付回调类 在不需要回调时调用
	 * 
	 */
	public void unregisterPaymentsCallBack() {
		// Also called by PaymentsReceiver after the end event.
		if (receiver != null) {
			context.unregisterReceiver(receiver);
		}
		receiver = null;
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
		progressDialog = null;
	}

	/**
	 * bundle存放sdk需要的一些参数。
	 * 
	 * @param extras
	 */
	public void setBundle(Bundle extras) {
		this.extras = extras;
	}

	/**
	 * 传递附加到支付界面Intent的参数
	 * 
	 * @param intent
	 */
	public void setBundle(Intent intent) {
		this.intentExtras = intent;
	}

	/**
	 * Synchronized on this object so two downloads cannot write temp.apk at once; the first
	 * message 1 (arg1 0) creates the horizontal progress dialog.
	 */
	private synchronized void downloadApk(String urlString) throws IOException {
		handler.sendMessage(handler.obtainMessage(1, 0, 0));
		if (URLUtil.isNetworkUrl(urlString)) {
			// 校验地址格式，格式错误时抛出异常
			URL url = new URL(urlString);
			Object[] obj = PayNetworkUtils.openGetStream(context, urlString);
			if (obj == null) {
				handler.sendEmptyMessage(14);
				return;
			}
			// The reply array carries the content length as an Integer at index 0 and the stream
			// at index 1.
			InputStream is = (InputStream) obj[1];
			if (is == null) {
				handler.sendEmptyMessage(14);
				return;
			}
			// Messages are handled in order, so this second message 1 finds the dialog created by
			// the first and sets its maximum to the file size.
			handler.sendMessage(handler.obtainMessage(1,
					(Integer) obj[0], 0));
			// Same cache path that copyLocalPluginToCache writes.
			String fileName = context.getCacheDir() + "/" + "temp.apk";
			FileOutputStream fos = new FileOutputStream(fileName);

			byte[] buf = new byte[4096];
			int count;
			// Each chunk size goes out as message 2 and is added to the progress; a 10000-byte
			// file reaches 4096, 8192, then 10000, equal to the maximum.
			while ((count = is.read(buf)) > 0) {
				fos.write(buf, 0, count);
				fos.flush();
				handler.sendMessage(handler.obtainMessage(
						2, count, 0));
			}
			// Message 3 closes the dialog and starts installation.
			handler.sendEmptyMessage(3);
			fos.close();
			is.close();
		} else {
			// Not a network URL: re-runs the version check instead of downloading.
			handler.obtainMessage(MSG_CHECK_VERSION).sendToTarget();
		}
	}

	/**
	 * Returns false at once when the package is missing; payment then continues only through the
	 * install prompt raised by message 0.
	 */
	final boolean ensurePluginInstalled() {
		boolean isPluginInstalled = isPluginInstalled();
		if (!isPluginInstalled) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("正在检测星河支付服务");
			progressDialog.show();
			(new CopyPluginThread(this)).start();
		}
		return isPluginInstalled;
	}

	final void copyLocalPluginToCache() {
		try {
			// Overwrites any earlier temp.apk in the cache directory.
			File cacheFile = new File(context.getCacheDir(), "temp.apk");
			FileOutputStream fos = new FileOutputStream(cacheFile);
			InputStream is = context.getAssets().open(
					"AnzhiPayments.apk");
			if (is != null) {
				byte[] buf = new byte[1024];
				int offset = 0;
				// read returns -1 at end of stream; each chunk is written as read.
				while ((offset = is.read(buf)) != -1) {
					fos.write(buf, 0, offset);
					fos.flush();
				}
				is.close();
				fos.close();
				// Message 0 dismisses the progress dialog and asks the user to install.
				handler.sendEmptyMessage(0);
			} else {
				throw new RuntimeException();
			}
		} catch (IOException e) {
			SdkLog.log("Error AlipayManager copyLocalPluginToCache !!");
			// A copy failure falls back to a version check, whose reply can offer a download.
			handler.obtainMessage(MSG_CHECK_VERSION).sendToTarget();
		}
	}

	/**
	 * 设置自动更新插件。如果没有调用次方法，默认自动更新插件
	 * 
	 * @param autoUpgrade
	 */
	public void setAutoUpgrade(boolean autoUpgrade) {
		this.autoUpgrade = autoUpgrade;
	}

	/**
	 * Package names are compared case-insensitively; versionName must parse as a float, for
	 * example "2.1" gives 2.1, or parseFloat throws NumberFormatException.
	 */
	final boolean isPluginInstalled() {
		List<PackageInfo> packages = context.getPackageManager()
				.getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo p = packages.get(i);
			if (p.packageName.equalsIgnoreCase("com.priravan.pay")) {
				installedVersion = Float.parseFloat(p.versionName);
				return true;
			}
		}
		return false;
	}

	// 供同包的处理类调用私有方法
	static void requestUpgradeDialog(AnzhiPayments payments, int updateType) {
		payments.showUpgradeDialog(updateType);
	}

	static void requestDownload(AnzhiPayments payments, String urlString) throws IOException {
		payments.downloadApk(urlString);
	}

}
