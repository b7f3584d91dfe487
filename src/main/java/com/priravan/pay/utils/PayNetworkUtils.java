/*
 * Collects static helpers for an Android payment SDK: permission and connectivity checks, HTTP GET
 * and POST through Apache HttpClient, a once-per-day flag kept in SharedPreferences, launching
 * installation of a cached APK, app label lookup and payment argument checks. openPostStream and
 * openGetStream first call isNetworkAvailable, build the request and pass it to executePost or
 * executeGet, which create a fresh client with 60-second timeouts and apply configureProxy. On
 * HTTP 200 they hand back the content length and the open body stream, which the caller must read
 * and close; otherwise they return null. The synchronized static methods share the class lock, so
 * only one request runs through sending and response headers at a time.
 */
package com.priravan.pay.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class PayNetworkUtils {
    /**
     * Checks INTERNET first, then ACCESS_NETWORK_STATE, and stops at the first one missing, so at
     * most one log line and one toast appear per call.
     */
    public static boolean hasRequiredPermissions(Context context) {
        if(!hasPermission(context, "android.permission.INTERNET")) {
            Log.e("error", "Permission Denial:android.permission.INTERNET!");
            Toast.makeText(context, "Permission Denial:android.permission.INTERNET! ", Toast.LENGTH_SHORT).show();
            return false;
        } else if(!hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            Log.e("error", "Permission Denial:android.permission.ACCESS_NETWORK_STATE!");
            Toast.makeText(context, "Permission Denial:android.permission.ACCESS_NETWORK_STATE! ", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    private static boolean hasPermission(Context context, String permission) {
        return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }
	/**
	 * A null active network, meaning no connection, yields false, and so does a network that
	 * exists but is not available.
	 */
	public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isAvailable();
    }

    /**
     * Each call builds a new DefaultHttpClient, so no connections are reused between requests;
     * connect and read timeouts are both 60000 ms (60 s).
     */
    private static synchronized HttpResponse executePost(Context context, HttpPost post) throws IOException {
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, 60000);
        HttpConnectionParams.setSoTimeout(params, 60000);
        // Runs before the client is built, so the DEFAULT_PROXY parameter it may set is part of
        // the params the client executes with.
        configureProxy(params, context);
        DefaultHttpClient client = new DefaultHttpClient(params);
        return client.execute(post);
    }
    
    /**
     * Uses the same client settings as executePost; only the request type differs.
     */
    private static synchronized HttpResponse executeGet(Context context, HttpGet get) throws IOException {
    	BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, 60000);
        HttpConnectionParams.setSoTimeout(params, 60000);
        configureProxy(params, context);
        DefaultHttpClient client = new DefaultHttpClient(params);
        return client.execute(get);
    }

    // Uses the system default proxy when the active connection is mobile
    private static synchronized void configureProxy(HttpParams params, Context context) {
    	ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no network, an unavailable one, or a non-mobile type such as Wi-Fi, params are left
        // untouched and the request connects directly.
        if(networkInfo != null) {
            if(networkInfo.isAvailable()) {
                int type = networkInfo.getType();
                if(type == ConnectivityManager.TYPE_MOBILE) {
                    String proxyHost = Proxy.getDefaultHost();
                    int proxyPort = Proxy.getDefaultPort();
                    // A null default host means no proxy is configured, so no proxy is set; with a
                    // host, both the default host and port are used.
                    if(proxyHost != null) {
                        HttpHost proxy = new HttpHost(proxyHost, proxyPort);
                        params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
                    }
                }

            }
        }
    }

    /**
     * Returns null when offline or on any non-200 status, and otherwise Object[]{Integer length,
     * InputStream}. The length is -1 when the server sends none, and the int cast truncates
     * lengths above Integer.MAX_VALUE. IOExceptions from the request reach the caller here, unlike
     * in openGetStream.
     */
    public static synchronized Object[] openPostStream(Context context, String url, String body) throws IOException {
        SdkLog.log(url);
        SdkLog.log(body);
        if(!isNetworkAvailable(context)) {
            return null;
        } else {
            HttpPost post = new HttpPost(url);
            // A null body sends a POST with no entity; otherwise the encoded body travels as the
            // single UTF-8 form field bodyContent, giving a request body of the form
            // bodyContent=<url-encoded text>.
            if(body != null) {
                String encodedBody = BodyEncoder.encode(body);
                SdkLog.log(encodedBody);
                ArrayList<BasicNameValuePair> pairs = new ArrayList<>();
                BasicNameValuePair pair = new BasicNameValuePair("bodyContent", encodedBody);
                pairs.add(pair);
                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairs, "UTF-8");
                post.setEntity(formEntity);
            }

            HttpResponse response = executePost(context, post);
            // Only exactly 200 counts as success; 204 or other 2xx codes are treated like errors.
            if(response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                int contentLength = (int)entity.getContentLength();
                InputStream content = entity.getContent();
                return new Object[]{contentLength, content};
            } else {
                // Consuming the unused entity frees the underlying connection before returning
                // null.
                EntityUtils.consume(response.getEntity());
                return null;
            }
        }
    }
    /**
     * Every exception is printed and turned into null, so callers cannot tell offline, a non-200
     * status and a failed request apart.
     */
    public static synchronized Object[] openGetStream(Context context, String url) {
        if(!isNetworkAvailable(context)) {
            return null;
        } else {
        	HttpGet get = new HttpGet(url);
            try {
                HttpResponse response = executeGet(context, get);
                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = response.getEntity();
                    int contentLength = (int) entity.getContentLength();
                    InputStream content = entity.getContent();
                    return new Object[]{contentLength, content};
                } else {
                    EntityUtils.consume(response.getEntity());
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Returns true on the first call of each calendar day in the device's default time zone and
     * false on later calls that day. The stored value is overwritten on every call, and a first
     * call ever compares against the default 0 and returns true.
     */
    public static boolean storeCurrentDate(SharedPreferences preferences) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        Date now = new Date(System.currentTimeMillis());
        String today = format.format(now);
        long storedValue = preferences.getLong("xxx", 0L);
        // The eight yyyyMMdd digits parse to a long, so equal values mean the same day.
        long todayValue = Long.parseLong(today);
        Editor editor = preferences.edit();
        // commit writes synchronously, so the new value is on disk before the method returns.
        editor.putLong("xxx", todayValue).commit();
        return storedValue != todayValue;
    }


    /**
     * Expects temp.apk to be written into the cache directory beforehand. Mode 644 lets the
     * installer read a file in app-private storage, and FLAG_ACTIVITY_NEW_TASK allows starting the
     * installer from a non-Activity context.
     */
    public static void installApk(Context context) {
        File cacheDir = context.getCacheDir();
        chmodFile("644", cacheDir + "/temp.apk");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri apkUri = Uri.parse("file://" + context.getCacheDir() + "/temp.apk");
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Runs chmod as a separate process and waits for it; failures are only printed, so installApk
     * continues either way.
     */
    private static void chmodFile(String mode, String path) {
        Runtime runtime = Runtime.getRuntime();

        try {
            String command = "chmod " + mode + " " + path;
            runtime.exec(command).waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }

    }
    
	//App的显示名称
	public static String getAppName(Context mContext){
		// If the package lookup throws NameNotFoundException, the method returns the initial
		// appName rather than a label.
		PackageManager pm = null;
		ApplicationInfo appInfo = null;
		String appName="";
		try {
			pm = mContext.getApplicationContext().getPackageManager();
			appInfo = pm.getApplicationInfo(mContext.getPackageName(), 0);
			appName = (String) pm.getApplicationLabel(appInfo);
			
		} catch (NameNotFoundException e) {
			pm=null;
			appInfo=null;	
		}
		return appName;
	}
	//App的完整包名
		public static String getAppPackageName(Context mContext){

			return mContext.getPackageName();
		}
    /**
     * Accepts prices in (0, 10000], so 10000 passes and 10000.01 fails, and rejects a null or
     * empty desc. Checks run in that order, and the first failure shows its toast and returns
     * false.
     */
    public static boolean isValidPayment(Context context, float price, String desc) {
        if(price <= 0.0F) {
            Log.e("error", "Error: price <= 0");
            Toast.makeText(context, "支付金额必须大于0", Toast.LENGTH_SHORT).show();
            return false;
        } else if(price > 10000.0F) {
            Log.e("error", "Error: price");
            Toast.makeText(context, "支付金额不能大于10000", Toast.LENGTH_SHORT).show();
            return false;
        } else if(TextUtils.isEmpty(desc)) {
            Toast.makeText(context, "支付信息错误", Toast.LENGTH_SHORT).show();
            Log.e("error", "Error: desc is null");
            return false;
        } else {
            return true;
        }
    }
}
